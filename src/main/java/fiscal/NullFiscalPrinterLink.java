/*
 * Implements FiscalConnection with no device behind it: open, reset, send, close and flush do
 * nothing, and both read methods return a new empty string.
 */
package fiscal;

public  class NullFiscalPrinterLink implements FiscalConnection {

    NullFiscalPrinterLink() {
    }

    @Override
    public void open() {
        
    }

    @Override
    public void reset() {
        
    }

	@Override
	public void sendCommand(String packet) {
		
	}

	@Override
	public String readResponse() {
		return new String();
	}

	@Override
	public String readLine() {
		return new String();
	}

	@Override
	public void closeConnection() {
	}

	@Override
	public void flush() {
	}

	
}
