/*
 * Connects the app's text input to the Android soft keyboard through one focusable View,
 * TextEditorDummyView, which the static methods create, place, fill and show from the activity's
 * UI thread. ShowKeyboard stores the keyboard type and text, adds the view to the activity's view
 * container at the given rectangle, and asks the input method to show. When the input method
 * attaches, onCreateInputConnection builds a TextInputConnection whose MyEditable calls the static
 * TextInputListener with the whole text, selection and composing range after every change. The
 * Done action goes to NativeGameLib.keyboardProcessDone, which decides whether to hide, and Back
 * goes to keyboardProcessCancelled. SetText and SetSelectedRegion do nothing until ShowKeyboard
 * has created the view.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class SoftKeyboard 
{
    static final String TAG = "SoftKeyboard";
    private static IMortarGameView      m_view;
    private static TextEditorDummyView  m_textEditor = null;
    private static TextInputListener    m_textInputListener = null;
    private static int                  m_keyboardType = 0;
    
    /**
     * A null listener turns the change callbacks off. The static field is read on every edit and
     * is also swapped out for a moment by TextInputConnection.SetText.
     */
    public static void setTextInputListener(TextInputListener listener)
    {
        m_textInputListener = listener;
    }
	
	public static void Prepare(IMortarGameView  view)
	{
        m_view = view;
	}
	/**
	 * Runs on the UI thread and returns early if ShowKeyboard has not yet run. The view's SetText
	 * replaces the content without calling the listener.
	 */
	public static void SetText(final String text)
	{
	    MortarGameActivity.sActivity.runOnUiThread(new Runnable()
	    {
            @Override
            public void run()
            {
                try
                {
                    if (m_textEditor == null)
                        return;

                    m_textEditor.SetText(text);
                }
                catch (Exception e) 
                {
                    Log.w(SoftKeyboard.TAG, "ShowKeyboard: Threw exception");
                    Log.w(SoftKeyboard.TAG, e.getMessage());
                }
            }
	    });
	}

	/**
	 * The rectangle is in the container's coordinates. For example, (100, 200, 500, 260) gives a
	 * 400x60 view with margins of 100 and 200. keyboardType is stored before posting, so the next
	 * onCreateInputConnection uses it: 1 is a numeric password, 2 is email, and anything else is
	 * plain text.
	 */
	public static void ShowKeyboard(final String text, final int keyboardType, 
	        int left, int top, int right, int bottom)
	{
	    m_keyboardType = keyboardType;
	    
        // Built on the calling thread and captured by the runnable below.
        FrameLayout.LayoutParams params = 
                new FrameLayout.LayoutParams(right-left, 
                                       bottom-top, 
                                       Gravity.LEFT + Gravity.TOP);
        params.leftMargin = left;
        params.topMargin = top;
        
	    MortarGameActivity.sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {   
                    // One editor is created and then reused. An existing one is removed first
                    // because ViewGroup.addView throws if the view already has a parent.
                    if (m_textEditor == null)
                    {
                        //Create a dummy focusable view to receive key events 
                        m_textEditor = new TextEditorDummyView(MortarGameActivity.sActivity);
                    }
                    else
                    {
                        MortarGameActivity.sActivity.mViewContainer.removeView(m_textEditor);
                    }
                    // Sets m_defaultText before attaching, so the connection the input method
                    // creates starts with this text and puts the cursor at its end.
                    m_textEditor.SetText(text);
                    
                    MortarGameActivity.sActivity.mViewContainer.addView(m_textEditor, params);
                    // Called after addView, because the view must be in the window before it can
                    // take focus.
                    m_textEditor.ShowSoftInput();
                }
                catch (Exception e) 
                {
                    Log.w(SoftKeyboard.TAG, "ShowKeyboard: Threw exception");
                    Log.w(SoftKeyboard.TAG, e.getMessage());
                }
            }
        });
    }
    
    /**
     * Hides the input method before detaching the view. The view object is kept for the next
     * ShowKeyboard.
     */
    public static void HideKeyboard()
    {
        MortarGameActivity.sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {   
                    // Nothing to hide if ShowKeyboard never ran.
                    if(m_textEditor != null)
                    {
                        m_textEditor.HideSoftInput();
                        
                        MortarGameActivity.sActivity.mViewContainer.removeView(m_textEditor);
                    }
                }
                catch (Exception e) 
                {
                    Log.w(SoftKeyboard.TAG, "HideKeyboard: Threw exception");
                    Log.w(SoftKeyboard.TAG, e.getMessage());
                }
            }
        });
        
    }
    
    /**
     * Unlike SetText and ShowKeyboard, this runs directly on the calling thread.
     */
    public static void SetSelectedRegion(int selectionStart, int selectionEnd)
    {
        if(m_textEditor != null)
            m_textEditor.SetSelectedRegion(selectionStart, selectionEnd);
    }
    
    /**
     * Reports itself as a text editor so the input method attaches to it. Its text lives in the
     * current TextInputConnection's editable, not in the view.
     */
    static class TextEditorDummyView  extends View 
    {
        /**
         * Nothing in this class assigns it again, so the Done action always asks the native side.
         */
        private boolean m_hideSoftInputWhenDone = true;
        /**
         * Seeds each new input connection and sets its first cursor position.
         */
        private String m_defaultText = "";
        /**
         * Gates hardware key forwarding in onKeyDown and onKeyUp. ShowSoftInput clears it and
         * HideSoftInput sets it.
         */
        private boolean m_softInputHidden = true;
        
        public TextEditorDummyView(Context context) 
		{
			super(context);
			EnableSoftInput(true);
        }
        
        public void EnableSoftInput(boolean enableSoftInput)
        {
            Log.i(SoftKeyboard.TAG, "Enabling soft input");
            this.setFocusable(enableSoftInput);
            this.setFocusableInTouchMode(enableSoftInput);
        }

        /**
         * m_defaultText is updated even when there is no connection yet. restartInput makes the
         * input method call onCreateInputConnection again, which builds a fresh editable from
         * m_defaultText.
         */
        public void SetText(String text)
        {
            m_defaultText = text;
            if(null != m_inputConnection)
                m_inputConnection.SetText(text, false);
            GetIMM().restartInput(this);
        }
        
        /**
         * Null until the input method has created a connection.
         */
        Editable getEditableText()
        {
            if (m_inputConnection != null)
                return m_inputConnection.getEditable();
            return null;
        }
        
        /**
         * While the soft input is shown, TextKeyListener edits the same editable, so typed
         * characters go through MyEditable.replace and reach the listener. Returning false lets
         * the event go on to other handlers.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
            Editable content = getEditableText();
            if (content != null && !m_softInputHidden)
            	return m_keyListener.onKeyDown(this, content, keyCode, event);
            return false;
        }

        public boolean onKeyUp(int keyCode, KeyEvent event) 
		{
            Editable content = getEditableText();
            if (content != null && !m_softInputHidden)
            	return m_keyListener.onKeyUp(this, content, keyCode, event);
            return false;
        }

        /**
         * Tells the input method the current selection and composing range so its state matches
         * changes made in code. The composing values are -1 when there is no composing region.
         */
        public void UpdateInputMethodManager()
        {
            InputMethodManager imm = GetIMM();
            Editable content = getEditableText();
            if (content == null)
                return;
            if (imm.isActive(this)) 
            {
                int selStart = Selection.getSelectionStart(content);
                int selEnd = Selection.getSelectionEnd(content);
                int candStart = BaseInputConnection.getComposingSpanStart(content);
                int candEnd = BaseInputConnection.getComposingSpanEnd(content);
                Log.i(SoftKeyboard.TAG, "updateSelection(" + selStart + ", " + selEnd + ", " + candStart + ", " + candEnd + ")");
                imm.updateSelection(this, selStart, selEnd, candStart, candEnd);
            }
        }

        private TextInputConnection m_inputConnection;
        /**
         * Capitalizes the start of sentences, with auto-text on.
         */
        private KeyListener m_keyListener = 
        		new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, true);
        
		
        /**
         * The true passed to the superclass marks this as a full editor, so the input method gets
         * full editing access.
         */
        private class TextInputConnection extends BaseInputConnection 
        {
        	
        	/**
        	 * SpannableStringBuilder sends append, insert, delete and clear through this replace
        	 * overload, so every edit reaches TextChanged.
        	 */
        	class MyEditable extends SpannableStringBuilder
        	{
        		MyEditable()
        		{
        			super();
        		}
        		
        		MyEditable(CharSequence text)
        		{
        			super(text);
        		}
        		
    		    @Override
    		    public SpannableStringBuilder replace(int start, int end,
                            CharSequence tb, int tbstart, int tbend) 
                {
    		    	// The superclass runs first so the listener sees the new text and the updated
    		    	// selection.
    		    	super.replace(start, end, tb, tbstart, tbend);
    		    	TextChanged(); 
    		    	return this;
                }
        	}
        	
            public TextInputConnection() 
            {
                super(TextEditorDummyView.this, true);
            }

            /**
             * Copies m_defaultText when the connection is constructed. Later SetText calls go
             * through SetText(text, false) instead.
             */
            private MyEditable m_stringBuilder = 
            		new MyEditable(m_defaultText);

            @Override
            public Editable getEditable() 
            {
                return m_stringBuilder;
            }

            @Override
            public boolean performEditorAction(int actionCode) 
            {
                // The native result decides only whether to hide. The superclass handler runs in
                // every case.
                if (m_hideSoftInputWhenDone 
                        && actionCode == EditorInfo.IME_ACTION_DONE)
                {
                    if (NativeGameLib.keyboardProcessDone())
                    {
                        HideSoftInput();
                    }
                }

                return super.performEditorAction(actionCode);
            }

            int GetComposeStart()  
            { 
                return getComposingSpanStart(m_stringBuilder);
            }
            
            int GetComposeEnd()    
            { 
            	return getComposingSpanEnd(m_stringBuilder); 
            }
            
            int GetSelectStart()   
            { 
            	return Selection.getSelectionStart(m_stringBuilder); 
            }
            
            int GetSelectEnd()     
            { 
            	return Selection.getSelectionEnd(m_stringBuilder); 
            }
            
            void SetText(String text)     
            { 
            	SetText(text, true);
            }
            
            /**
             * Clears the static listener for a moment so the clear and append don't report. With
             * callListener true, the listener fires twice: first with "" after clear, then with
             * the full text after append.
             */
            void SetText(String text, boolean callListener)     
            { 
            	TextInputListener textInputListener = m_textInputListener;
            	if(!callListener)
            	    m_textInputListener = null;
            	
                m_stringBuilder.clear();
            	m_stringBuilder.append(text);
            	
            	if(!callListener)
                    m_textInputListener = textInputListener;
            }
            
            void TextChanged()
            {
                // Sends the whole text each time, along with both selection ends and both
                // composing ends.
                if(m_textInputListener != null)
                {
                    String 	text = 	m_stringBuilder.toString();
                    m_textInputListener.onCommitText(text, 
                                                     GetSelectStart(),
                                                     GetSelectEnd(),
                                                     GetComposeStart(),
                                                     GetComposeEnd());
                }
            }
            
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition)
            {
                return super.commitText(text, newCursorPosition);
            }
        }
        
        InputMethodManager GetIMM()
        {
        	return (InputMethodManager)getContext().getSystemService(
            		Context.INPUT_METHOD_SERVICE);
        }
        
        public void ShowSoftInput()
        {
        	// SHOW_FORCED is the flag used by ShowKeyboard.
        	ShowSoftInput(InputMethodManager.SHOW_FORCED);
        }
        
        public void ShowSoftInput(int flags)
        {
            InputMethodManager imm = GetIMM();
            
            // Notify the input method of the click through reflection
            GeneralUtilities.CallClassMethodSimple(imm, "viewClicked", 
                    View.class, this);
            
            // The show request is made for this view, so it takes selection and focus first.
            this.setSelected(true);
            this.requestFocus();
            
            imm.showSoftInput(this, flags);
            // Set no matter what showSoftInput returns.
            m_softInputHidden = false;
        }
        
        public void HideSoftInput()
        {
        	HideSoftInput(0);
        }
        
        public void HideSoftInput(int flags)
        {
            InputMethodManager imm = GetIMM();
            
            // Uses the window token, so the view keeps its focus after the keyboard hides.
            imm.hideSoftInputFromWindow(this.getWindowToken(), flags);
            m_softInputHidden = true;
        }
        
        public boolean IsSoftInputActive()
        {
        	return GetIMM().isActive(this);
        }

        /**
         * We need to handle these before the Ime does if the soft keyboard is open,
         * because the Ime consumes them
         */
        public boolean dispatchKeyEventPreIme(KeyEvent event)
        {
            // Checks only the key code, so both the down and the up event of one Back press reach
            // keyboardProcessCancelled. The superclass still receives the event.
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    NativeGameLib.keyboardProcessCancelled();
            
            return super.dispatchKeyEventPreIme(event);
        }

        InputConnection GetLastInputConnection()
        {
            return m_inputConnection;
        }
    
        /**
         * The framework calls this each time input starts, including after restartInput. Each call
         * replaces the previous connection with a new editable copied from m_defaultText, so text
         * typed into the old one is not carried over. For m_defaultText "abc", the cursor starts
         * at 3,3.
         */
        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) 
        {
            outAttrs.initialCapsMode = 0;
        
            int selection = m_defaultText == null ? 0 : m_defaultText.length();
            outAttrs.initialSelStart = selection;
            outAttrs.initialSelEnd = selection;
            
            switch (m_keyboardType)
            {
            case 1:
            	outAttrs.inputType = 
	                  InputType.TYPE_CLASS_NUMBER 
	                  | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            	break;
            case 2:
            	outAttrs.inputType = 
  	                  InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
  	                  | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                            
            	break;
            default:
              outAttrs.inputType = InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
              break;
            }
            
            // Asks for a Done action key, no full-screen extract editor, and no accessory action.
            outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION;
            m_inputConnection = new TextInputConnection();
    
            // Runs after m_inputConnection is assigned, so the cursor is placed in the new
            // editable and reported to the input method.
            SetSelectedRegion(selection,selection);
            return m_inputConnection;
        }
        
        /**
         * Composing spans are removed so an input method composition does not overlap the new
         * selection. Positions past the text length make setSelection throw, and the catch logs
         * it.
         */
        public void SetSelectedRegion(int start, int end)
        {
            try
            {
                Log.i("taltatia.Mortar", "Keyboard: SetSelectedRegion(" + start + ", " + end + ")");
                InputConnection ic = GetLastInputConnection();
                if (ic != null)
                {
                    Editable content = getEditableText();
                    if (content != null)
                    {
                        BaseInputConnection.removeComposingSpans(content);
                        Selection.setSelection(content, start, end);
                    }
                }
                
                UpdateInputMethodManager();
            }
            catch (Exception e)
            {
                Log.i("taltatia.Mortar", "SetSelectedRegion: Threw exception");
                Log.i("taltatia.Mortar", e.getMessage());
            }
        }
        
        /**
         * Returning true lets the input method manager treat this plain View as a text editor.
         */
        public boolean onCheckIsTextEditor() 
        {
        	return true;
        }

        /**
         * Returning false leaves touches on the view's rectangle unconsumed.
         */
        public boolean onTouchEvent(MotionEvent event)
        {
              return false;
        }
        
	}
}
