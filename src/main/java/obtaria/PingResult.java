package obtaria;

/**
 * The PC-Paragon service's answer to a ping: the parameters of the server that answered (its
 * token and name). Read from the answer's JSON {"serverParams": {"token": ..., "name": ...}}.
 */
public class PingResult {

    /** Parameters of the answering server. */
    public static class ServerParams {
        private String token;
        private String name;

        public String getToken() {
            return token;
        }

        public String getName() {
            return name;
        }
    }

    private ServerParams serverParams;

    public ServerParams getServerParams() {
        return serverParams;
    }
}
