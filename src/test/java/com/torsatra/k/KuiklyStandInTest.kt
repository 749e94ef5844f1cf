/*
 * Checks under Robolectric that a Kuikly page named Hello attaches to a plain activity's
 * container, shows its texts and counts a tap, and that the R ids match the app's resource table.
 * The first test inflates activity_hr, hands its hr_container to a KuiklyRenderViewBaseDelegator
 * with an empty delegate, and reads the screen through Ui.
 */
package com.torsatra.k

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegatorDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KuiklyStandInTest {

    @Test
    fun helloPageAttachesAndCountsTaps() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setContentView(R.layout.activity_hr)
        val container = activity.findViewById<FrameLayout>(R.id.hr_container)!!
        KuiklyRenderViewBaseDelegator(object : KuiklyRenderViewBaseDelegatorDelegate {})
            .onAttach(container, "", "Hello", emptyMap())
        // Texts are read only after idle. The counter must read 0 before the tap on 点我 and 1 after
        // it.
        val ui = Ui(container)
        ui.idle()
        assertTrue(ui.texts().toString(), "工具链通了" in ui.texts())
        assertTrue(ui.texts().toString(), "Kuikly · 点击次数 0" in ui.texts())
        ui.tap("点我")
        assertTrue(ui.texts().toString(), "Kuikly · 点击次数 1" in ui.texts())
    }

    @Test
    fun handwrittenIdsMatchTheResourceTable() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertEquals("cn.luoshen.xiaoliuren.lite", activity.packageName)
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // Each field of every nested R class must resolve to its own name under
                // com.torsatra.k. For example, R.string.app_name gives
                // com.torsatra.k:string/app_name, even though the package name checked above is
                // different. An unknown id throws Resources.NotFoundException.
                assertEquals("com.torsatra.k:${type.simpleName}/${field.name}", activity.resources.getResourceName(field.getInt(null)))
            }
        }
        assertEquals("道家小六壬", activity.getString(R.string.app_name))
    }
}
