// Stand-in for Kuikly core: its JSON object, here Android's org.json one.
package com.tencent.kuikly.core.nvi.serialization.json

typealias JSONObject = org.json.JSONObject
