/*
 * Stand-in for the app's notes server: the refusal a call answers with. A handler throws it, and
 * the server turns it into the app's ErrorResponse ({"err_code": ..., "message": ...}) with the
 * given HTTP status.
 */
package notesserver;

public class ApiError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public final int status;
    public final int code;

    public ApiError(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** 400, err_code 40000: a missing or malformed field. */
    public static ApiError badRequest(String message) {
        return new ApiError(400, 40000, message);
    }

    /** 401, err_code 40100: no access_token or an unknown one; the app returns to login. */
    public static ApiError unauthorized() {
        return new ApiError(401, 40100, "invalid access token, please log in again");
    }

    /** 404, err_code 40400: the thing asked for does not exist. */
    public static ApiError notFound(String message) {
        return new ApiError(404, 40400, message);
    }
}
