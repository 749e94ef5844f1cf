package com.torsatra.k.recall

/** 季节层里一层可画的东西：相片，或者一层光晕。 */
internal sealed interface SeasonalLayer
