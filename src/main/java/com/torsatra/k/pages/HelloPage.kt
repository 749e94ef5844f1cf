/*
 * Defines a minimal page that shows the Kuikly Compose setup works: the container installs its
 * composable content during willInit, and the screen shows a heading, a tap counter and a button
 * that increments it.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.ComposeContainer
import com.tencent.kuikly.compose.setContent
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.material3.Button
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp

class HelloPage : ComposeContainer() {
    override fun willInit() {
        super.willInit()
        // Runs after the base initialisation, so the Compose content is installed on an already
        // initialised container.
        setContent {
            HelloScreen()
        }
    }
}

@Composable
private fun HelloScreen() {
    // Kept in remembered state, so it survives recomposition but starts again at 0 whenever the
    // screen re-enters composition.
    var count by remember { mutableStateOf(0) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F4EE))
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "工具链通了", color = Color(0xFF2B2B2B), fontSize = 28.sp)
        // Reads count, so this label recomposes after each tap; three taps show 点击次数 3.
        Text(
            text = "Kuikly · 点击次数 $count",
            modifier = Modifier.padding(top = 12.dp, bottom = 24.dp),
            color = Color(0xFF6B6B6B),
            fontSize = 16.sp
        )
        // Changing the state is the button's only effect; nothing is stored beyond this
        // composition.
        Button(onClick = { count++ }) {
            Text("点我")
        }
    }
}
