package widgets;

/**
 * Holds the welcome screen's views, which WelcomeActivity looks up and sets one by one
 * (btn_apply_promo, btn_continue, btn_language, btn_register, et_welcome_code, progress_bar,
 * tv_welcome_message).
 */
public final class WelcomeBinding {

    public Object button;
    public Object continueButton;
    public Object languageText;
    public Object registerButton;
    public Object codeInput;
    public Object progress;
    public Object message;


    /** The argument is unused; WelcomeActivity passes 0. */
    public WelcomeBinding(int unused) {
    }
}
