/*
 * Maps a non-2xx HTTP code to a ResultStatus: listed codes get their own status, 500–599 become
 * SERVER_ERROR and anything else becomes HTTP_ERROR.
 */
package http;

public class StatusMapper {

    private static boolean isServerError(int code) {
        return code >= 500 && code < 600;
    }

    public static ResultStatus fromHttpCode(int code) {

        return switch (code) {

            // ===== NOT MODIFIED =====
            case 304 -> ResultStatus.NOT_MODIFIED;

            // ===== CLIENT ERRORS =====
            case 400 -> ResultStatus.BAD_REQUEST;
            case 403 -> ResultStatus.FORBIDDEN;
            case 404 -> ResultStatus.NOT_FOUND;
            case 405 -> ResultStatus.BAD_METHOD;
            case 409 -> ResultStatus.CONFLICT;

            // Example: 503 gives SERVER_ERROR, while 401 and 418 have no case and give HTTP_ERROR.
            default -> {

                // ===== SERVER =====
                if (isServerError(code)) {
                    yield ResultStatus.SERVER_ERROR;
                }

                // ===== fallback =====
                yield ResultStatus.HTTP_ERROR;
            }
        };
    }
}
