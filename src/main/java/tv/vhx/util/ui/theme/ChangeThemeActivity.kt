package tv.vhx.util.ui.theme

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * QA servers only: lists the themes, each drawn in its own colours; the one tapped becomes the app's theme
 * and the caller restarts the app (RESULT_OK).
 */
class ChangeThemeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeManager.getThemeBasedOnLuminosity())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_theme)
        findViewById<RecyclerView>(R.id.theme_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ChangeThemeAdapter().apply {
                onItemSelected = { styleResourceId ->
                    VHXApplication.preferences.chosenTheme = styleResourceId
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }
}
