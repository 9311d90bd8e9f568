package com.google.android.gms.appset;

/**
 * Stand-in for Google Play services' AppSetIdInfo (com.google.android.gms.appset).
 */
public class AppSetIdInfo
{
    private final String m_id;

    AppSetIdInfo(String id)
    {
        m_id = id;
    }

    public String getId()
    {
        return m_id;
    }
}
