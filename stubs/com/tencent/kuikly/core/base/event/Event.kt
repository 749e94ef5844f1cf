// Stand-in for Kuikly core: the event holder of a view node.
package com.tencent.kuikly.core.base.event

open class Event
