/*
 * Holds the global open state for the full-screen recall view as Compose state, so any UI that
 * reads it recomposes. enterFromAbout closes settings and marks that settings should reopen on the
 * about tab later. enterReminder opens the view for one period with no such return. dismiss clears
 * the period and carries out that return.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 回溯页的开关：从「关于」进入时，关闭后回到设置页。
object RecallScreen{
     private var backToAbout = false

     var period: RecallReminderPeriod? = null
         private set

     var open by mutableStateOf(false)
         private set

    fun enterFromAbout(){
        dismissIme()
        CardSelection.cancel() // 进入全屏视图前清掉残留选中
        backToAbout = true
        period = null
        Session.settingsOpen = false
        open = true
    }

    fun enterReminder(target: RecallReminderPeriod){
        backToAbout = false
        period = target
        open = true
    }

    fun dismiss(){
        open = false
        period = null
        if (backToAbout){
            backToAbout = false
            Session.settingsTab = "about"
            Session.settingsOpen = true
        }
    }
    /**
     * Returns whether the back press was used: false when the view is already closed.
     */
    fun back(): Boolean { if (!open) return false; dismiss(); return true }
}
