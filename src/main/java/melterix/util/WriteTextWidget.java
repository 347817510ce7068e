/*
 * Text editor that renders the typed text as a styled bitmap preview. Every control, including the
 * text watcher, style and alignment icons, two color dialogs and font spinner, changes the one
 * shared TextStyle and then calls updatePreview. updatePreview renders the style through
 * TextBitmapFactory into the image view and caches the result for getTextBitmap. Input is held to
 * three lines by putting back the last accepted text.
 */
package melterix.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tr.com.ea.a.a.mm.R;
import android.graphics.drawable.ColorDrawable;

public class WriteTextWidget extends FrameLayout {

    private Spinner fontSpinner;
    EditText textEditor;
    ImageView textImage;
    /**
     * The single style object that all handlers change. getTextInfo returns this same instance, so
     * a caller sees later edits.
     */
    TextStyle textInfo;
    View textColorIcon;
    View backgroundColorIcon;
    View alignLeftIcon;
    View alignCenterIcon;
    View underlineIcon;
    View boldIcon;
    View italicIcon;
    View alignRightIcon;
    org.xdty.preference.colorpicker.ColorPickerDialog textColorDialog;
    org.xdty.preference.colorpicker.ColorPickerDialog backgroundColorDialog;
    /**
     * Null until the first non-empty render. Emptying the text hides the image but leaves the last
     * render here.
     */
    Bitmap textBitmap;
    /**
     * Kept in the same order as the spinner adapter, so a spinner position indexes this list
     * directly.
     */
    List<String> fontNames;

    public WriteTextWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WriteTextWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.write_text_widget, this, true);

        textInfo = new TextStyle();

        textEditor = findViewById(R.id.write_text);
        textEditor.setHint(R.string.write_text_here);

        textImage = findViewById(R.id.text_image);

        textEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // More than three lines: restore the last accepted text
                if (textEditor.getLineCount()>3) {
                    // setText here runs this watcher again, this time with the restored text.
                    textEditor.setText(textInfo.getText());
                }else {
                    // Only text of three lines or fewer reaches the style and the preview.
                    textInfo.setText(textEditor.getText().toString());
                    updatePreview(textInfo);
                }
                textEditor.getLineCount();
            }
        });

        textColorIcon = findViewById(R.id.color_picker_text_icon);
        textColorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext must be an Activity, or this cast throws ClassCastException.
                textColorDialog.show(((Activity) getContext()).getFragmentManager(), "text_color_dialog");
            }
        });

        backgroundColorIcon = findViewById(R.id.color_picker_background_icon);
        backgroundColorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundColorDialog.show(((Activity) getContext()).getFragmentManager(), "background_color_dialog");
            }
        });

        alignLeftIcon = findViewById(R.id.align_left_icon);
        alignLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ALIGN_NORMAL is the leading edge, which is the left for left-to-right text. The
                // right-align icon uses ALIGN_OPPOSITE.
                textInfo.setAlignment(Layout.Alignment.ALIGN_NORMAL);
                updatePreview(textInfo);
            }
        });

        alignCenterIcon = findViewById(R.id.align_center_icon);
        alignCenterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textInfo.setAlignment(Layout.Alignment.ALIGN_CENTER);
                updatePreview(textInfo);
            }
        });

        underlineIcon = findViewById(R.id.underline_icon);
        underlineIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the current flag, and the bold and italic icons work the same
                // way.
                textInfo.setUnderline(!textInfo.isUnderline());
                updatePreview(textInfo);
            }
        });

        boldIcon = findViewById(R.id.bold_icon);
        boldIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textInfo.setBold(!textInfo.isBold());
                updatePreview(textInfo);
            }
        });

        italicIcon = findViewById(R.id.italic_icon);
        italicIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textInfo.setItalic(!textInfo.isItalic());
                updatePreview(textInfo);
            }
        });

        alignRightIcon = findViewById(R.id.align_right_icon);
        alignRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textInfo.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                updatePreview(textInfo);
            }
        });

        // One palette from resources is shared by the text-color and background-color dialogs.
        int[] colorSet = getResources().getIntArray(R.array.default_color_set);
        textColorDialog = org.xdty.preference.colorpicker.ColorPickerDialog.newInstance(R.string.color_picker_default_title, colorSet, textInfo.getTextColor(), 5, 2, true);
        backgroundColorDialog = org.xdty.preference.colorpicker.ColorPickerDialog.newInstance(R.string.color_picker_default_title, colorSet, -1000, 5, 2, true);
        textColorDialog.setOnColorSelectedListener(new org.xdty.preference.colorpicker.ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                textInfo.setTextColor(color);
                // Only the text-color icon is repainted with the chosen color. The background
                // choice changes only the preview.
                textColorIcon.setBackground(new ColorDrawable(textInfo.getTextColor()));
                textColorIcon.invalidate();
                updatePreview(textInfo);
            }
        });
        backgroundColorDialog.setOnColorSelectedListener(new org.xdty.preference.colorpicker.ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                textInfo.setBackgroundColor(color);
                updatePreview(textInfo);
            }
        });

        textColorDialog.setSelectedColor(textInfo.getTextColor());

        // List the system fonts and preselect the default one
        fontSpinner = findViewById(R.id.font_spinner);
        // File.list returns null when the path is not a readable directory, and the loop below
        // needs a non-null array.
        File dir = new File("/system/fonts");
        int index = 0;
        String[] children = dir.list();
        fontNames = new ArrayList<>();
        int selectedIndex = 0;
        for (String file : children) {
            // Only the ".ttf" suffix is stripped, so other font files keep their full names. The
            // order of names is whatever File.list returns.
            String name = file.replace(".ttf", "");
            fontNames.add(name);
            // The first match after position 0 sets the index. A match at position 0 leaves
            // selectedIndex at 0, so a later duplicate would still replace it. With no match,
            // position 0 stays selected.
            if (selectedIndex == 0 && name.equals(TextStyle.DEFAULT_FONT))
                selectedIndex = index;
            index++;
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, fontNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(dataAdapter);
        fontSpinner.setSelection(selectedIndex);
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View container, int position, long id) {
                // Stores the font's name, not a Typeface, and leaves loading it to the renderer.
                textInfo.setFontName(fontNames.get(position));
                updatePreview(textInfo);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    private void updatePreview(TextStyle textInfo) {
        // Empty or null text clears the image instead of rendering.
        if (TextUtils.isEmpty(textInfo.getText()))
            textImage.setImageBitmap(null);
        else {
            textBitmap = TextBitmapFactory.render(textInfo);
            textImage.setImageBitmap(textBitmap);
        }
    }

    public Bitmap getTextBitmap() {
        return textBitmap;
    }

    public TextStyle getTextInfo() {
        return textInfo;
    }
}
