package model

/** One value of a ConfigMap. */
class ConfigItem(@JvmField val value: Any?)
