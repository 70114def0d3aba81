// Stand-in for the material-intro library (com.heinrichreimersoftware.materialintro), which no registry serves.
package com.heinrichreimersoftware.materialintro.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the added slides one at a time. Next moves on (asking the permissions of the slide being left
 * that are not granted yet) and finishes after the last slide; the back button goes to the previous
 * slide, or skips to the last one unless its function is set to back.
 */
public class IntroActivity extends AppCompatActivity {
    public static final int BUTTON_BACK_FUNCTION_BACK = 1;
    private static final int PERMISSIONS_REQUEST_CODE = 34;
    private static final String STATE_POSITION = "intro_position";

    private final List<SimpleSlide> slides = new ArrayList<>();
    private int position;
    private int buttonBackFunction;

    private LinearLayout root;
    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    private Button backButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_POSITION);
        }

        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        // Slides share one fixed layout with no paging, so swiping does nothing; the library pages
        // slides in a ViewPager the user can swipe.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        imageView = new ImageView(this);
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1f));
        titleView = new TextView(this);
        titleView.setTextSize(24);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView);
        descriptionView = new TextView(this);
        descriptionView.setTextSize(16);
        descriptionView.setTextColor(0xFFFFFFFF);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setPadding(0, pad, 0, pad);
        root.addView(descriptionView);

        LinearLayout buttons = new LinearLayout(this);
        backButton = new Button(this);
        nextButton = new Button(this);
        buttons.addView(backButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(nextButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSlide(buttonBackFunction == BUTTON_BACK_FUNCTION_BACK ? position - 1 : slides.size() - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSlidePermissions(slides.get(position));
                if (position == slides.size() - 1) {
                    finish();
                } else {
                    showSlide(position + 1);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, position);
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setButtonBackFunction(int function) {
        buttonBackFunction = function;
        showSlide(position);
    }

    public void addSlide(SimpleSlide slide) {
        slides.add(slide);
        showSlide(position);
    }

    private void requestSlidePermissions(SimpleSlide slide) {
        if (slide.getPermissions() == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : slide.getPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }

    private void showSlide(int newPosition) {
        // A position restored after a restart is shown once that many slides are added.
        if (newPosition < 0 || newPosition >= slides.size()) {
            return;
        }
        position = newPosition;
        SimpleSlide slide = slides.get(position);
        boolean last = position == slides.size() - 1;

        root.setBackgroundColor(ContextCompat.getColor(this, slide.getBackground()));
        if (slide.getBackgroundDark() != 0) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, slide.getBackgroundDark()));
        }
        imageView.setImageResource(slide.getImage());
        titleView.setText(slide.getTitle() != 0 ? getString(slide.getTitle()) : "");
        descriptionView.setText(slide.getDescription() != 0 ? getString(slide.getDescription()) : "");

        boolean back = buttonBackFunction == BUTTON_BACK_FUNCTION_BACK;
        backButton.setText(back ? "Back" : "Skip");
        backButton.setVisibility(back ? (position > 0 ? View.VISIBLE : View.INVISIBLE)
                : (last ? View.INVISIBLE : View.VISIBLE));
        nextButton.setText(last ? "Done" : "Next");
    }
}
