/*
 * Sealed, so a when over DocBlk that handles H, P and Gap needs no else branch.
 */
package com.torsatra.k.pages

// 文档块：标题、段落（附种类）、空行
sealed interface DocBlk {
    data class H(val t: String) : DocBlk
    data class P(val t: String, val kind: Int) : DocBlk
    data object Gap : DocBlk
}
