package app.lifecycle

/**
 * Used where Google Play services are missing: no Cast, no menu item, no callbacks.
 */
class FallbackAppLifecycle : AppLifecycle(null)
