package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games' SnapshotMetadataChange (com.google.android.gms.games.snapshot): the
 * metadata fields a commit changes, null where unchanged. The stand-in's server keeps no metadata
 * beyond the snapshot id, so nothing reads them back.
 */
public class SnapshotMetadataChange
{
    public static final SnapshotMetadataChange EMPTY_CHANGE = new Builder().build();

    private final String m_description;
    private final Long m_playedTimeMillis;
    private final Long m_progressValue;

    private SnapshotMetadataChange(Builder builder)
    {
        m_description = builder.m_description;
        m_playedTimeMillis = builder.m_playedTimeMillis;
        m_progressValue = builder.m_progressValue;
    }

    public static final class Builder
    {
        private String m_description = null;
        private Long m_playedTimeMillis = null;
        private Long m_progressValue = null;

        public Builder setDescription(String description)
        {
            m_description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis)
        {
            m_playedTimeMillis = playedTimeMillis;
            return this;
        }

        public Builder setProgressValue(long progressValue)
        {
            m_progressValue = progressValue;
            return this;
        }

        public SnapshotMetadataChange build()
        {
            return new SnapshotMetadataChange(this);
        }
    }
}
