/*
 * Holds the network location and numbering of one kitchen printer endpoint: printer number, host,
 * port, workstation, kitchen number and a status port. Host, port, kitchen number and status port
 * can be changed after construction through setters. Equality and hashing compare printer number,
 * host, port, workstation, kitchen number and the offline flag, but not the status port.
 */
package app.zenlelin;

public class PrinterEndpoint {

    private Integer kitchenNo;
    private Integer statusPort;
    private Integer printerNo;
    private String host;
    private Integer port;
    private Integer workstation;

    private boolean offline = false;

    public PrinterEndpoint(Integer printerNo, Integer workstation) {
        // The short constructor reuses the printer number as the kitchen number and fills host,
        // port 8001 and status port 8100 with fixed values.
        this(printerNo, "192.168.0.16", 8001, workstation, printerNo, 8100);
    }
    public PrinterEndpoint(Integer order, String host, Integer port, Integer workstation, Integer kitchenNo, Integer statusPort) {
        this.printerNo = order;
        this.host = host;
        this.port = port;
        this.workstation = workstation;
        this.kitchenNo = kitchenNo;
        this.statusPort = statusPort;
    }

    public Integer getKitchenNo() {
        return kitchenNo;
    }

    public Integer getPrinterNo() {
        return printerNo;
    }

    public Integer getWorkstation() {
        return workstation;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Two endpoints that differ only in status port are equal. Because host, port and kitchen
     * number take part in the hash, changing them on an instance already in a hash-based
     * collection leaves it filed under its old hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrinterEndpoint that = (PrinterEndpoint) o;

        if (offline != that.offline) return false;
        if (!printerNo.equals(that.printerNo)) return false;
        if (!host.equals(that.host)) return false;
        if (!port.equals(that.port)) return false;
        if (!workstation.equals(that.workstation)) return false;
        return kitchenNo.equals(that.kitchenNo);
    }

    public Integer getStatusPort() {
        return statusPort;
    }

    public void setKitchenNo(Integer kitchenNo) {
        this.kitchenNo = kitchenNo;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public int hashCode() {
        int result = printerNo.hashCode();
        result = 31 * result + host.hashCode();
        result = 31 * result + port.hashCode();
        result = 31 * result + workstation.hashCode();
        result = 31 * result + kitchenNo.hashCode();
        result = 31 * result + (offline ? 1 : 0);
        return result;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setStatusPort(Integer statusPort) {
        this.statusPort = statusPort;
    }
}
