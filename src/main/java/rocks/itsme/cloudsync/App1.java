package rocks.itsme.cloudsync;

/**
 * Has no fields or methods.
 */
public class App1 {}
