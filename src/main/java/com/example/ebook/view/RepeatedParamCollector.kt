/*
 * Adds the second argument to the list whenever the first contains "pages".
 */
package com.example.ebook.view

internal class RepeatedParamCollector(private val repeatedParam: MutableList<String>):
        (String, String) -> Unit {
    override fun invoke(s: String, s2: String) {
        when {
            s.contains("pages") -> repeatedParam.add(s2)
        }
    }
}
