package com.brivofen.json

/** JSON text that [render] emits verbatim, such as a number or boolean literal. */
class JsonRaw(val text: String)
