package com.example.ebook.view

import kotlin.jvm.internal.Ref

internal class RepeatedParamCollector(private val repeatedParam: Ref.ObjectRef<Any?>):
        (String, String) -> Unit {
    override fun invoke(s: String, s2: String) {
        when {
            s.contains("pages") -> (repeatedParam.element as MutableList<String>).add(s2)
        }
    }
}
