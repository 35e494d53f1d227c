package http;

/**
 * SUCCESS, NETWORK_ERROR, CANCELLED and UNKNOWN_ERROR come from the executor; the rest come from
 * StatusMapper.
 */
public enum ResultStatus {

    // ===== SUCCESS =====
    SUCCESS,
    NOT_MODIFIED, // 304

    // ===== NETWORK =====
    NETWORK_ERROR,
    CANCELLED,

    // ===== CLIENT ERROR =====
    BAD_REQUEST, // 400
    /**
     * Not produced by StatusMapper.fromHttpCode.
     */
    UNAUTHORIZED,
    FORBIDDEN,// 403
    NOT_FOUND,// 404
    BAD_METHOD, // 405
    CONFLICT, // 409

    // ===== SERVER ERROR =====
    SERVER_ERROR,// 5xx

    // ===== FALLBACK =====
    HTTP_ERROR, // inne nieobsłużone kody
    UNKNOWN_ERROR
}
