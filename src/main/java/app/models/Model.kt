package app.models

/**
 * Marks the app's domain models, the plain data the screens and stores pass around.
 */
interface Model
