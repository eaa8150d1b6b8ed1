package com.google.android.gms.internal.measurement

/** A scope of the script engine: evaluator evaluates the arguments of the calls made in it. */
class ScriptScope(@JvmField val evaluator: ScriptEvaluator)
