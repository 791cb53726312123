/*
 * Shows a dialog whose color selector starts at a given color and passes each color change on to
 * the listener given to the constructor. The constructor only stores the listener, the color and
 * the title. onCreate builds the view, connects the selector's callback to the listener, and then
 * applies the initial color and the title.
 */
package com.ralvetia.android.apps.looksee.draw.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ralvetia.android.apps.looksee.draw.R;
import com.ralvetia.android.lib.colorpicker.ColorSelectorView;

public class ColorPickerDialog extends Dialog
{
     public interface OnColorChangedListener
     {
          void colorChanged(int color);
     }

     static final String TAG = ColorPickerDialog.class.getSimpleName();
     
     private final OnColorChangedListener mListener;
     private final int                    mInitialColor;
     private final String                 mTitle;
     
     private ColorSelectorView mColorSelectorView;

     public ColorPickerDialog(Context context, OnColorChangedListener listener,
               int initialColor, String title)
     {
          super(context);

          mListener = listener;
          mInitialColor = initialColor;
          mTitle = title;
     }

     @Override
     protected void onCreate(Bundle savedInstanceState)
     {
          super.onCreate(savedInstanceState);
          
          setContentView(R.layout.color_picker);
          
          // The selector is built in code and appended to the dialog's content root, so it sits
          // after whatever the color_picker layout placed there.
          mColorSelectorView = new ColorSelectorView(getContext());          
         
          ViewGroup root = (ViewGroup)findViewById(android.R.id.content);
          
          root.addView(mColorSelectorView);
          
          // Passes each selector change straight to mListener, so the listener given to the
          // constructor must not be null.
          mColorSelectorView.setOnColorChangedListener
          ( 
               new ColorSelectorView.OnColorChangedListener()
               {
                    @Override
                    public void colorChanged(int color)
                    {
                         mListener.colorChanged(color);
                    }
               }
          );
          
          mColorSelectorView.setColor(mInitialColor);
          
     	  setTitle(mTitle);
     }   
   
}
