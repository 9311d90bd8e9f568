package com.taltatia.mortar;

/**
 * Hears every change of the soft keyboard's text, with its selection and composing range (-1
 * when nothing is composed).
 */
public interface TextInputListener
{
    void onCommitText(String text, int selectionStart, int selectionEnd, int composeStart, int composeEnd);
}
