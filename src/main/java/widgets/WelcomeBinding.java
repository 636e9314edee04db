package widgets;

import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/**
 * Holds the welcome screen's views, which WelcomeActivity looks up and sets one by one
 * (btn_apply_promo, btn_continue, btn_language, btn_register, et_welcome_code, progress_bar,
 * tv_welcome_message).
 */
public final class WelcomeBinding {

    public MaterialButton button;
    public MaterialButton continueButton;
    public TextView languageText;
    public MaterialButton registerButton;
    public EditText codeInput;
    public ProgressBar progress;
    public TextView message;


    public WelcomeBinding() {
    }
}
