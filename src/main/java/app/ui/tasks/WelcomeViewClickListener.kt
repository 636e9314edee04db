/*
 * Passes the clicked view to BrowserUtils.showLanguagePicker.
 */
package app.ui.tasks

import android.view.View

class WelcomeViewClickListener : View.OnClickListener {
            override fun onClick(v: View) {
                BrowserUtils.showLanguagePicker(v)
            }
        }
