package mit.rmi;

// what Server.invoke returns to a caller that has not authenticated
public class AuthenticateException extends Exception {
}
