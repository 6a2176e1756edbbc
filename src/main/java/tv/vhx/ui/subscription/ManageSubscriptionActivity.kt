/*
 * Hosts the subscription management screen. onCreate calls applyTheme before setContentView so the
 * layout inflates under that theme. It then gives the toolbar a themed back icon and sets it as
 * the action bar. Last, it puts a new ManageSubscriptionFragment in the container.
 */
package tv.vhx.ui.subscription

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import tv.vhx.R
import tv.vhx.extension.applyTheme
import tv.vhx.util.ui.theme.ThemeManager

class ManageSubscriptionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyTheme()

        setContentView(R.layout.activity_manage_susbcription)

        val toolbar = findViewById<Toolbar>(R.id.manage_subscription_toolbar)
        toolbar.setNavigationIcon(ThemeManager.getAttributeDrawable(this, R.attr.actionBarBackDrawable))

        setSupportActionBar(toolbar)

        addManageSubscriptionFragment()
    }

    private fun addManageSubscriptionFragment() {
        val tag = ManageSubscriptionFragment::class.java.canonicalName
        // This runs on every onCreate, including recreation, so replace swaps any restored
        // fragment in the container for a new instance.
        supportFragmentManager.beginTransaction()
                .replace(com.zendesk.sdk.R.id.container, ManageSubscriptionFragment(), tag)
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's back arrow is delivered as the home item and handled like the system back
        // key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return false
        }

        return super.onOptionsItemSelected(item)
    }

}
