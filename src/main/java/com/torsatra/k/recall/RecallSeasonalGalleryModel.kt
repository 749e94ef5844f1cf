/*
 * Turns a term key, a frame size, an elapsed age and a camera value into the photo and light
 * layers drawn for that term's gallery scene. galleryFrame looks up the term's duration and turns
 * age into an eased progress p, or pins p to 1 when reduced motion is requested or the duration is
 * zero. A per-term branch then places each layer using key() keyframe tracks, phase() windows and
 * the night and camera factors. Photo heights come from clamped widths and the fixed ratios in
 * photoRatio, so every name passed to photo() needs an entry there, since getValue throws
 * otherwise. Nothing is kept between calls; each frame depends only on the arguments.
 */
package com.torsatra.k.recall

import kotlin.math.cos
import kotlin.math.sin

/**
 * Seconds over which age is eased into p for each term; the zero entry makes that term's p always
 * 1, and a term missing here yields no layers.
 */
internal val gallerySeconds = mapOf("立春" to 1.53f, "惊蛰" to 3.45f, "春分" to 4.15f, "清明" to 2.8f, "谷雨" to 3.2f, "立夏" to 2.85f, "小满" to 3f, "芒种" to 1.69f, "夏至" to 4.05f, "小暑" to 4.25f, "大暑" to 4.65f, "立秋" to 4.9f, "处暑" to 4.6f, "白露" to 0f, "寒露" to 3.55f, "立冬" to 4.15f, "小雪" to 5.25f, "大雪" to 2.71f, "冬至" to 4.15f, "小寒" to 3.6f, "大寒" to 4.3f)
internal val galleryAboveAtlas = setOf("芒种", "白露", "大雪")
internal val galleryEdgeEnvelope = setOf("白露", "芒种", "大雪")

// Width-to-height ratio of each gallery photo.
private val photoRatio = mapOf(
    "fibres" to 1.3513514f,
    "thunder-main" to 3.1808279f,
    "swallows" to 1.8344828f,
    "blossoms" to 1.1457726f,
    "ripples-main" to 3.8636363f,
    "ripples-ring" to 3.8860295f,
    "canopy-main" to 1.2826087f,
    "canopy-far" to 1.1642652f,
    "grainfill-main" to 0.3845238f,
    "grainfill-far" to 0.36414567f,
    "awns" to 1.6006098f,
    "lotus-cool" to 1.023653f,
    "heat-haze" to 6.923077f,
    "turning-leaf" to 1.2831001f,
    "cloudbreak" to 3.269755f,
    "grass-dew" to 2.1567397f,
    "first-ice" to 5.3932586f,
    "icicles" to 0.84029484f,
    "deep-ice" to 5.5849056f,
)

/**
 * Each row is x and y in percent of the frame, a size in pixels, a fall and a drift in percent
 * over the flake's run, and the p at which that flake starts moving.
 */
private val snowFlakes = arrayOf(
    floatArrayOf(7f, 10f, 1.5f, 31f, 3.8f, .02f), floatArrayOf(15f, 29f, 2.2f, 28f, -2.8f, .18f),
    floatArrayOf(23f, 3f, 3f, 39f, 4.6f, .06f), floatArrayOf(31f, 41f, 1.8f, 33f, 4.9f, .32f),
    floatArrayOf(36f, 20f, 2.6f, 30f, -2.5f, .19f), floatArrayOf(41f, 8f, 1.2f, 46f, 4.4f, .22f),
    floatArrayOf(48f, 32f, 2.1f, 23f, 3f, .11f), floatArrayOf(53f, 12f, 3f, 43f, -4.7f, .29f),
    floatArrayOf(59f, 27f, 1.7f, 25f, 2.1f, .03f), floatArrayOf(65f, 15f, 2f, 42f, 3.9f, .26f),
    floatArrayOf(69f, 41f, 2f, 31f, 4.1f, .21f), floatArrayOf(75f, 4f, 3.3f, 50f, -2.4f, .17f),
    floatArrayOf(82f, 34f, 1.4f, 32f, 4f, .31f), floatArrayOf(87f, 14f, 2.6f, 48f, 3f, .2f),
    floatArrayOf(94f, 20f, 1.4f, 32f, -4.1f, .11f)
)

// Piecewise-linear interpolation over (time, value) pairs.
private fun key(a: Float, vararg values: Float): Float {
    // Any a at or below zero returns the first value, even when the first time is not 0.
    if (a <= 0f) return values[1]
    // Values alternate time, value, with times ascending and an even count; each step checks the
    // segment that ends at values[i]. For key(.5f, 0f,0f, 1f,10f), i = 2 matches, start = 0, and p
    // = .5 is passed to mix with 0 and 10.
    var i = 2
    while (i < values.size) {
        if (a <= values[i]) {
            val prev = values[i - 1]; val next = values[i + 1];val start = values[i - 2]
            val p = (a - start) / (values[i] - start)
            return mix(prev, next, p)
        }
        i += 2
    }
    // Past the last time the last value is held.
    return values.last()
}

/**
 * Rescales a so that from maps to 0 and to maps to 1 before unit; phase(1.5f, 1f, 2f) passes .5 to
 * unit.
 */
private fun phase(a: Float, from: Float, to: Float = 1f) = unit((a - from) / (to - from))

/**
 * w and h are the frame size in pixels, age is the time since the scene started, camera feeds both
 * the night factor and a drift term, and reduced freezes the eased motion at its end state.
 */
internal fun galleryFrame(term: String, w: Float, h: Float, age: Float, camera: Float, reduced: Boolean): List<SeasonalLayer>{
    // An unknown term returns an empty list before any size check.
    val duration = gallerySeconds[term]?: return emptyList()
    if(w <= 0f || h <= 0f) return emptyList()
    // Clamped photo width: the first triple applies to narrow layouts, the second to wide ones.
    fun s(n: Float, am: Float, ax: Float, m: Float, mn: Float, mx: Float) = if(w <= 690f || w <= h) (n * w).coerceIn(am, ax) else (m * w).coerceIn(mn, mx)
    // Same test that s uses: a frame at most 690 wide, or no wider than it is tall, takes the
    // narrow layout. With w = 400, h = 800, s(.17f,65f,93f,…) gives 68; with w = 1200, h = 800,
    // s(…,.1f,74f,112f) gives 120, clamped to 112.
    val narrow = w <= 690f || w <= h
    // Each term can pick its own cubic control points; age / duration is passed unclamped, so the
    // effect of ages beyond the duration depends on cubicProgress.
    val p = if(reduced || duration <= 0f) 1f else when(term){
        "立春" -> cubicProgress(age / duration,0.18f,0.78f,0.31f,1f)
        "芒种" -> cubicProgress(age / duration,0.27f,0.09f,0.39f,1f)
        "大雪" -> cubicProgress(age / duration,0.19f,0.68f,0.23f,1f)
        else -> cubicProgress(age / duration,0.3f,0.12f,0.35f,1f)
    }
    val night = night(camera)
    // c maps camera 0..2 to 0..1 through unit and adds a small parallax shift in several scenes.
    val c = unit(camera / 2f)

    // mx measures x from the right edge and my measures y from the bottom. With w = 1000, x = -20
    // and width 200, mx puts the left edge at 820, so the photo overhangs the right side by 20.
    fun photo(name: String, extent: Float, x: Float, y: Float, alpha: Float,mx: Boolean = false, my: Boolean = false, rotation: Float = 0f, scaleX: Float = 1f, scaleY: Float = 1f, pivotX: Float = .5f, pivotY: Float = .5f, brightness: Float = 1f, saturation: Float = 1f, mask: SeasonalMask? = null, reveal: SeasonalReveal? = null, refraction: Float = 0f): SeasonalPhoto{
        val ww = extent; val hh = ww / photoRatio.getValue(name)
        return SeasonalPhoto(name, if(mx) w - x - ww else x, if(my) h - y - hh else y, ww, hh, unit(alpha),rotation,scaleX,scaleY,pivotX,pivotY,brightness,saturation,mask,reveal,refraction,p)
    }
    // x, y, rx and ry are fractions of the frame and are scaled to pixels here; scenes that want
    // pixel sizes divide by w or h first.
    fun light(x: Float, y: Float, rx: Float, ry: Float, color: Int, alpha: Float, middleAlpha:Float = .32f, middle:Float = .52f) =
        SeasonalLight(x*w,y*h,rx*w,ry*h,color, unit(alpha),middleAlpha,middle)

    // The else branch is reached only for keys present in gallerySeconds but handled by no case
    // here.
    return when(term){
        "立春" -> listOf(
            photo("fibres",s(.17f,65f,93f,.1f,74f,112f),(if(narrow)-14f else -21f)+mix(-9f,0f,p),.37f*h+mix(3f,0f,p)-phase(camera,1f,2f)*2.3f,p*(.56f-night*.12f),brightness=1f-night*.18f,saturation=.8f,mask=SeasonalMask(.04f,.5f,.68f,.49f,.12f))
        )
        "惊蛰" -> listOf(
            photo("thunder-main",s(.65f,183f,391f,.54f,252f,754f),-.042f*w+mix(13f,0f,p)-7f*c,h*(if(narrow)-.01f else -.03f),mix(.34f,.59f,p)-.05f*night,brightness=mix(.74f,1.03f,night),saturation=.68f,mask=SeasonalMask(.17f,.07f,.96f,.92f,.24f)),
            light(.14f,.045f,.3f,.23f, 0xf9dcc1, key(p,0f,.07f,.2f,.11f,.38f,.34f,.55f,.21f,.76f,.08f,1f,.07f))
        )
        "春分" -> {
            // The swallows drift from left of their anchor to just right of it, with most of the
            // horizontal travel done by p = .75.
            val dx = key(p,0f,-.39f,.18f,-.31f,.75f,-.09f,1f,.015f)*w
            val dy = key(p,0f,.02f,.24f,-.008f,.58f,-.024f,1f,-.029f)*h
            listOf(
                light(.5f,.2f,.66f,.35f, 0xf5d6a2, .09f+.027f*p),
                photo("swallows",s(.2f,73f,127f,.14f,81f,219f),(if(narrow).57f else .55f)*w+dx,h*(if(narrow)0.155f else 0.14f)+dy,(1f-night*.05f)*(if(reduced).81f else .2f+p*.63f),scaleX=key(p,0f,.91f,.3f,.96f,1f,1f),scaleY=key(p,0f,.91f,.3f,.96f,1f,1f),brightness=1f-night*.04f,saturation=.64f, mask=null, reveal=null)
            )
        }
        "清明" -> listOf(
            photo("blossoms",s(.47f,153f,367f,.34f,210f,489f),w*(if(narrow)-.05f else -.06f),(if(narrow)-.055f else -.13f)*h+mix(6f,0f,p),.22f*p+.53f-.11f*night,scaleX=-1f,brightness=.86f+night*.18f,saturation=.9f, mask=SeasonalMask(.59f,.11f,.94f,.96f,.31f)),
            light(.14f+p*.077f,.115f,.2f,.105f, 0xfff1ea, key(p,0f,0f,.15f,0f,.37f,.24f,.53f,.3f,.72f,.09f,1f,0f))
        )
        "谷雨" -> {
            // Ring scale grows from .59 to 1.12, faster after p = .17.
            val k = key(p,0f,.59f,.17f,.64f,.67f,1f,1f,1.12f)
            // With my = true, subtracting rise from the ring's y moves it down by rise pixels; the
            // light adds rise / h to its centre, so it moves down by the same pixels and stays on
            // the ring.
            val rise = night*17f
            listOf(
                photo("ripples-main",s(.4f,107f,215f,.33f,145f,475f),w*(if(narrow).46f else .35f),h*(if(narrow).02f else .011f),mix(.34f,.58f,p)-.11f*night, my = true, scaleX = mix(.85f,1f,c), pivotX = .33f, pivotY = .8f, brightness = mix(.76f,1.04f,night), saturation = .76f, mask = SeasonalMask(.5f,.53f,.49f,.49f)),
                photo("ripples-ring",s(.58f,152f,298f,.42f,192f,599f),w*(if(narrow).01f else .03f),.051f*h-rise,(1f-night*.25f)*key(p,0f,0f,.15f,.22f,.36f,.69f,.68f,.56f,1f,.4f), my = true, scaleX = k, scaleY = k, brightness = mix(.76f,1.04f,night), saturation = .76f, mask = SeasonalMask(.5f,.5f,.48f,.47f)),
                light(.255f,rise/h+.906f+key(p,0f,-25f,.09f,-21f,.21f,0f,.3f,3f,1f,3f)/h,4f/w,8.5f/h,0xecf4ee,key(p,0f,0f,.08f,0f,.13f,.34f,.22f,.52f,.34f,.02f,1f,0f))
            )
        }
        "立夏" -> listOf(
            photo("canopy-far",s(.35f,106f,231f,.24f,101f,362f),-.1f*w-mix(-18f,0f,p)-9f*c,h*(if(narrow)-.05f else -.11f),mix(.23f,.49f,p)-.09f*night,mx=true,brightness=mix(.79f,1.04f,night),saturation=.78f,mask=SeasonalMask(.82f,0f,.86f,.91f,.14f)),
            photo("canopy-main",s(.53f,156f,330f,.33f,258f,582f),w*-.04f+mix(13f,0f,p)-12f*c,h*(if(narrow)-.04f else -.09f)+sin(p * Math.PI).toFloat() * 2.7f,mix(.32f,.65f,p)-night*.14f,brightness=mix(.79f,1.04f,night),saturation=.78f,mask = SeasonalMask(.24f,0f,.74f,.9f,.23f))
        )
        "小满" -> {
            // The main stalk starts moving at p = .08, and the far one only fades in after p =
            // .25.
            val rise = phase(p,.08f)
            val fill = phase(p,.25f)
            // These widths are derived from a clamped height times the aspect ratio, so the drawn
            // height equals the clamped value. For a narrow frame with h = 800, .24 * 800 = 192
            // lies inside 128..197, giving a width of about 69.9 and a height of 192.
            val farWidth = (if(narrow) (h*.24f).coerceIn(128f,197f) else (.3f*h).coerceIn(144f,258f)) * photoRatio.getValue("grainfill-far")
            val mainWidth = (if(narrow) (.31f*h).coerceIn(174f,279f) else (.4f*h).coerceIn(185f,339f)) * photoRatio.getValue("grainfill-main")
            listOf(
                photo("grainfill-far",farWidth,w*(if(narrow)0.17f else 0.099f),h*(if(narrow)-0.032f else -.04f),(.49f-night*.12f)*fill,my=true,rotation=mix(4.2f,0f,fill),pivotX=.23f, pivotY=.89f, brightness = mix(.75f,1.03f,night), saturation = .87f, mask=SeasonalMask(.34f,.79f,.61f,.63f,.14f)),
                photo("grainfill-main",mainWidth,.012f*w+mix(-12f,0f,rise)+c*3f,h*(if(narrow)-0.034f else -0.048f),(.71f-.16f*night)*rise,my=true,rotation=mix(-2.9f,.5f,rise)+sin(rise * Math.PI).toFloat() * 2.2f,pivotX=.16f,pivotY=.85f,brightness=mix(.75f,1.03f,night),saturation=.87f, mask=SeasonalMask(.22f,.76f,.77f,.75f,.17f))
            )
        }
        "芒种" -> {
            // sin(d) is 0 at both ends and peaks at p = .5, adding a brief alpha and rotation bump
            // that leaves the final state untouched.
            val d = p * Math.PI
            listOf(
                photo("awns",s(.39f,125f,204f,.31f,170f,380f),(if(narrow)-0.018f else -.02f)*w-mix(11f,0f,p)+phase(camera,0f)*3.4f,(if(narrow)0.009f else 0f)*h-mix(5f,0f,p)-phase(camera,1f,2f)*2.5f,p*(.52f-.08f*night)+sin(d).toFloat() * .08f,mx=true, my=true, rotation=mix(2.1f,0f,p)-sin(d).toFloat() * 1.7f,pivotX=.81f,pivotY=.86f,mask=SeasonalMask(.83f,.65f,.72f,.73f,.21f)))
        }
        "夏至" -> {
            // k is the shared horizontal radius, as a fraction of w, of both glows, widening from
            // .28 to 1.05.
            val k = key(p,0f,.28f,.30f,.49f,.69f,.84f,1f,1.05f)
            listOf(light(.13f,.93f,k,.90f, 0xfff5bf,.28f+p*.51f-night*.24f,.48f,.23f),light(.19f,.87f,k,.19f, 0xffe2a9,p*.51f+.18f-.23f*night,.45f,.53f))
        }
        "小暑" -> listOf(
            photo("lotus-cool",s(.44f,160f,335f,.29f,208f,415f),w*(if(narrow)-.04f else -.01f)-mix(10f,0f,p),h*(if(narrow).18f else .13f),.27f*p+.51f-.1f*night,mx=true, my=true,rotation=key(p,0f,-5.5f,.19f,1.7f,.4f,-1.55f,.67f,.85f,1f,0f),pivotX=.82f,pivotY=.91f,brightness=night*.25f+.89f,saturation=.87f,mask=SeasonalMask(.65f,.48f,.93f,.95f,.32f))
        )
        "大暑" -> {
            // Both layers share size and anchor; the second is offset by a few pixels along the
            // keyframe tracks and adds refraction, which reduced motion sets to zero.
            val extent = s(1.12f,320f,694f,.81f,388f,1610f)
            val x = w*(if(narrow)-.12f else -.05f)
            val y = h*(if(narrow).2f else .13f)
            listOf(
                photo("heat-haze",extent,x,y,.34f*p+.39f-.07f*night,mx=true, my=true,brightness=.21f*night+.87f,saturation=.79f,mask=SeasonalMask(.67f,.64f,.86f,.81f,.16f)),
                photo("heat-haze",extent,x-key(p,0f,0f,.17f,3.8f,.38f,-2.7f,.57f,2.8f,.82f,-1.2f,1f,0f),y-key(p,0f,0f,.17f,-1.9f,.38f,-.4f,.57f,-1.4f,.82f,-.4f,1f,0f),key(p,0f,.015f,.19f,.49f,.42f,.26f,.6f,.39f,.80f,.15f,1f,.08f),mx=true, my=true,scaleY=key(p,0f,1f,.23f,1.027f,.43f,.99f,.6f,1.022f,.82f,1.005f,1f,1f),mask=SeasonalMask(.57f,.39f,.79f,.62f,.15f),refraction = if (reduced) 0f else key(p,0f,0f,.16f,8.7f,.38f,3.4f,.59f,6.8f,.8f,1.8f,1f,0f))
            )
        }
        "立秋" -> {
            // Leaf turns in degrees; cos of the angle gives the foreshortening scale. At turnX =
            // 76 the scaleX is about .24, and past 90 it turns negative, which mirrors the leaf.
            val turnX = key(p,0f,-22f,.17f,4.0f,.32f,76f,.54f,150f,.78f,201f,1f,209f)
            val turnY = key(p,0f,15f,.30f,41f,.53f,11f,.75f,-23f,1f,-8f)
            listOf(
                photo("turning-leaf",s(.19f,55f,126f,.13f,79f,234f),w*((if(narrow).84f else .81f)+key(p,0f,.055f,.14f,-.03f,.39f,-.09f,.63f,-.065f,.84f,-.12f,1f,-.14f)),h*((if(narrow)0.115f else 0.12f)+key(p,0f,-.15f,.13f,-.07f,.34f,.05f,.60f,.16f,.84f,.29f,1f,.32f)),key(p,0f,.27f,.13f,.93f,.72f,.86f,1f,.82f),rotation=key(p,0f,-31f,.18f,-9f,.39f,22f,.59f,-17f,.80f,28f,1f,16f),scaleX=cos(rad(turnX)),scaleY=cos(rad(turnY)),brightness=night*.18f+.9f,saturation=.82f-night*.12f)
            )
        }
        "处暑" -> {
            // The second copy slides by a fraction of the shared width, while the first copy's
            // mask widens its third value from .35 to .97.
            val width = s(.95f,310f,620f,.86f,420f,1850f)
            val x = w*(if(narrow)-.05f else -.04f)
            val y = if(narrow) .01f*h else 0f
            val mask = SeasonalMask(.32f,.01f,key(p,0f,.35f,.48f,.6f,1f,.97f),.81f,.31f)
            listOf(
                photo("cloudbreak",width,x+key(p,0f,.06f,.32f,0f,.72f,-.03f,1f,-.05f)*width,y,p*.23f+.47f+.03f*night,brightness=.23f*night+.84f,saturation=.92f-night*.12f,mask=mask),
                photo("cloudbreak",width,x+mix(-.02f,.12f,p)*width,y,key(p,0f,.61f,.23f,.51f,.67f,.16f,1f,.07f),brightness=1.07f,saturation=1.1f,mask=SeasonalMask(.57f,.62f,.73f,.49f,.27f)),
                light(.16f,.045f,.52f,.27f, 0xffd18f, key(p,0f,.44f,.42f,.28f,.78f,.12f,1f,.04f))
            )
        }
        "白露" -> {
            // The mist crossfade is driven by camera rather than p. It stays at 0 until .15,
            // reaches 1 at .89, holds until 1.10 and is back to 0 at 1.87; the full-frame photos
            // are built directly because their names have no ratio entry.
            val mist = key(camera,0f,0f,.15f,0f,.89f,1f,1.10f,1f,1.87f,0f,2f, 0f)
            listOf(
                SeasonalPhoto("dew-mist-day",0f,0f,w,h,1f-mist), SeasonalPhoto("dew-mist-night",0f,0f,w,h,mist)
            )
        }
        "寒露" -> {
            // Both layers share the same frame; the second one's mask sweeps its first value from
            // .2 to .82 as p runs to 1.
            val width = s(.57f,168f,354f,.38f,215f,680f)
            val x = w*(if(narrow)-.09f else -.07f)
            val y = h*(if(narrow).19f else .18f)
            listOf(
                photo("grass-dew",width,x,y,p*.24f+.51f+.04f*night,mx=true, my=true,brightness=.9f+.41f*night,saturation=.86f-night*.16f,mask=SeasonalMask(.61f,.47f,.91f,.88f,.39f)),
                photo("grass-dew",width,x,y,key(p,0f,.06f,.12f,.11f,.39f,.38f,.63f,.27f,.86f,.18f,1f,.12f),mx=true, my=true,brightness=1.35f,saturation=.65f,mask=SeasonalMask(mix(.2f,.82f,p),.38f,.25f,.58f,.08f))
            )
        }
        "立冬" -> listOf(
            photo("first-ice",s(.89f,290f,628f,.72f,340f,1350f),w*(if(narrow)-.09f else -.05f),h*.14f,.4f*p+.35f+.02f*night,my=true,brightness=night*.24f+.93f,saturation=.67f,mask=SeasonalMask(.1f,.67f,key(p,0f,.14f,.25f,.37f,1f,.96f),.81f,.15f))
        )
        "小雪" -> snowFlakes.mapIndexed { i, flake ->
            val (x0, y0, size, fall, drift) = flake
            // Each flake stays at t = 0 until p passes its own start value in column 5.
            val t = phase(p, flake[5])
            // Every third flake fades out early and completely; the rest keep a faint trace.
            val fade = if (i % 3 == 0) (.96f - (t - .38f) * .47f).coerceAtLeast(0f) else (1f - (t - .63f) * 1.85f).coerceAtLeast(.28f)
            // Position adds drift and a 1.5-cycle sine sway to the percent anchor. The radii come
            // out as 1.01 and 1.12 times size in pixels, and alpha fades in over the first .23 of
            // t. At t = 1 the fade factor is about .67 for every third flake and about .32 for the
            // others.
            light((x0 + drift * t + sin(t * Math.PI * 1.5).toFloat() * .82f) / 100f, (y0 + fall * t) / 100f, 1.01f * size / w, 1.12f * size / h, if (night > .47f) 0xe9f5ff else 0x687d98, (size * .077f + .38f) * .92f * phase(t, 0f, .23f) * fade * (night * .12f + 1f), .81f, .27f)
        }
        "大雪" -> {
            // The near layer eases over a fixed 2.32 seconds rather than the term's duration, so
            // it settles before the far layer, which uses p.
            val nearProgress = if (reduced) 1f else cubicProgress(age / 2.32f, .19f, .68f, .23f, 1f)
            val drift = phase(camera, 0f)
            listOf(
                light(1f,.51f,.41f,.7f, 0xabbcd1,.21f+.07f*night),
                gallerySnow(w,narrow,h,drift,camera,night,p,true),
                gallerySnow(w,narrow,h,drift,camera,night,nearProgress,false)
            )
        }
        "冬至" -> {
            // The lift keyframes are in pixels and are divided by h, because light treats y as a
            // fraction of the frame.
            val lift = key(p,0f,17f,.18f,14f,.5f,7f,.84f,0f,1f,-1f)/h
            val k = key(p,0f,.25f,.18f,.33f,.48f,.62f,.85f,.91f,1f,1f)
            val shade = night*.06f
            listOf(
                light(.79f,.93f,.36f,.27f, 0x61637c,.16f*p+.14f),
                light(.82f,lift+.87f,k*.51f,.13f, 0xffdd97,p*.47f+.12f+shade),
                light(.78f,lift+.89f,k*.5f,.018f, 0xffe5a7,.58f*p+.19f-shade,.62f,.28f)
            )
        }
        "小寒" -> listOf(
            photo("icicles",s(.28f,96f,162f,.155f,105f,213f),w*(if(narrow)-.039f else -.021f),h*(if(narrow)-.019f else -.029f),.42f*p+.34f-.05f*night,mx=true,brightness=.45f*night+.75f,saturation=.62f,mask=SeasonalMask(.8f,0f,.81f,.89f,.2f),reveal=SeasonalReveal(false,key(p,0f,.31f,.2f,.44f,.58f,.73f,1f,1.07f),.21f))
        )
        "大寒" -> {
            // glow feeds both the ice photo's alpha and the light beneath it, so the two brighten
            // together.
            val glow = p*.32f
            listOf(
                photo("deep-ice",s(.84f,276f,546f,.68f,380f,1358f),w*(if(narrow)-0.07f else -.04f),h*(if(narrow)-0.015f else -.04f),glow+.39f-.06f*night,mx=true,my=true,brightness=.32f*night+.86f,saturation=.75f,mask=SeasonalMask(.76f,.99f,.74f,.86f,.24f),reveal=SeasonalReveal(true,key(p,0f,.26f,.16f,.4f,.56f,.79f,1f,1.08f),.29f)),
                light(.84f,.95f,.53f,.22f, 0x83a6c4,(glow+.37f-night*.14f)*.25f)
            )
        }
        else -> emptyList()
    }
}

/**
 * Builds one snow sheet larger than the frame, anchored off the right and bottom edges. Shifts
 * from p, drift and camera are in percent of the sheet's own size.
 */
private fun gallerySnow(w: Float, narrow: Boolean, h: Float, drift: Float, camera: Float, night: Float, p: Float, far: Boolean): SeasonalPhoto {
    val width = w * if (far) if (narrow) 1.94f else 1.31f else if (narrow) 1.69f else 1.08f
    val height = h * if (far) if (narrow) 0.61f else .68f else if (narrow) .49f else .64f
    // With w = 400 in a narrow layout, the far sheet is 776 wide and its left edge is 400 - 776 +
    // 208 = -168.
    val left = w - width + (if (far) if (narrow) .52f else .22f else if (narrow) .48f else .15f) * w
    // A negative factor pushes the sheet's bottom below the frame; for the narrow far sheet, top =
    // h - .61h + .01h = .4h.
    val top = h - height - (if (far) if (narrow) -.01f else -.04f else if (narrow) .09f else .07f) * h
    val startSlant = if (far) -6f else -3f
    return SeasonalPhoto("snow", left + (mix(if (far) 21f else 11f, if (far) -3f else 0f, p) - (if (far) 7f else 3f) * drift + phase(camera, 1f, 2f) * 2f) * width / 100f, top + (mix(startSlant, if (far) 4f else 2f, p) + phase(camera, 1f, 2f) * if (far) 7f else 3f) * height / 100f, width, height, (if (far) .74f else .43f) * p * (1f + .16f * night), mask = if (far) SeasonalMask(.47f, .85f, .83f, .66f, .25f) else SeasonalMask(.54f, .93f, .76f, .63f, .24f))
}

/**
 * Degrees to radians; the factor is π / 180 in single precision.
 */
private fun rad(deg: Float) = deg * 0.017453292f
