// Plain stand-in for the host platform's classes of this package.
package com.intellij.codeInsight.lookup

class LookupElementPresentation {
  var itemText: String? = null
  var tailText: String? = null
  var typeText: String? = null
}

fun interface LookupElementRenderer {
  fun renderElement(element: LookupElement, presentation: LookupElementPresentation)
}

/** An item: its lookup string, the object behind it and an optional expensive renderer. */
open class LookupElement(
  val lookupString: String,
  val `object`: Any = lookupString,
  val expensiveRenderer: LookupElementRenderer? = null,
) {
  open fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = lookupString
  }
}
