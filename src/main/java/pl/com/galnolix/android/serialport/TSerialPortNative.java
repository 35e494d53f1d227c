/*
 * Opens a serial device file through a native library, which returns a file descriptor that is
 * wrapped in input and output streams. listPorts reads /proc/tty/drivers to find the device path
 * prefix of a serial driver and lists matching /dev entries, adding one fixed port on a particular
 * device model. open2 must run before reads, writes or checkOpen, and it starts at most one reader
 * task. close stops that task before calling the native closePort. Whether the port is active is
 * judged by whether the device file is readable and writable.
 */
package pl.com.galnolix.android.serialport;

import android.content.Context;

import resources.StringIds;
import app.ui.AppContext;
import comm.AbstractCommPort;
import comm.CommException;
import comm.CommPort;
import device2.DeviceTypeDetector;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**************************************************************************************************/
// Wrapper struktury Posix SetIO
/**************************************************************************************************/
public class TSerialPortNative extends AbstractCommPort {
	
	// Native methods
	static native FileDescriptor open( String path, int baudrate, int flags);
	public native void closePort();

    static {
        try {
            System.loadLibrary("serial_port");
        } catch (UnsatisfiedLinkError e) {
            // no native library here: ports can still be listed, opening one fails
        }
      }

    /**
     * Null until open2; pumpIn, pumpOut, checkOpen and isActive all consult it.
     */
    File device;                           // plik portu
    private FileDescriptor fileDescriptor; // deskryptor portu
	private FileInputStream inputStream;   // inputStream przypisany do portu
    private FileOutputStream outputStream; // outputStream przypisany do portu
	private Context context;
	
	
	public TSerialPortNative( Context context ) {
		this.context = context;
	}

	
	public static List<SerialPortInfo> listPorts( Context context ) {
		List<SerialPortInfo> lst = new ArrayList<SerialPortInfo>();
        List<String[]> driversList = new ArrayList<String[]>();        
        String[ ] newdriverArray = null, _driver;
        int sepIndex = 1;
        
        try {
            LineNumberReader r = new LineNumberReader(new FileReader("/proc/tty/drivers"));
            String l;
            while (( l = r.readLine()) != null) {
            	String driverName = l.substring(0, 21).trim(); 
            	String[] w = l.split( " +" );
                // A line qualifies when it has at least five space-separated fields and ends in
                // "serial"; the fourth field from the end is the device path prefix. Example:
                // "serial /dev/ttyS 4 64-111 serial" splits into five fields and yields
                // "/dev/ttyS".
                if (( w.length >= 5 ) && ( w[ w.length - 1 ].equals( "serial" ))) {
                	newdriverArray = new String[]{ driverName, w[ w.length - 4 ] };
                	driversList.add( newdriverArray );
                }
            }
            r.close();
        } 
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        
        /* Extract the drivers path fragment.    */
        /* May be more then one; the last is used. */
        for ( int driverIndex = 0; driverIndex < driversList.size(); driverIndex++ ) {
        	_driver = driversList.get( driverIndex );
            newdriverArray = _driver;
        }

        File dev = new File("/dev");
        File[ ] files = dev.listFiles( );

        if ((files != null) && ( newdriverArray != null)) {
            
            for (int i = 0; i < files.length; i++) {
                // Prefix match on the driver path, so "/dev/ttyS" picks up /dev/ttyS0, /dev/ttyS3
                // and so on; sepIndex selects the path slot of the pair.
                if ( files[ i ].getAbsolutePath().startsWith( newdriverArray[ sepIndex ] )) {
                    lst.add( new NativePortInfo( files[ i ].toString() ));
                }
            }
        } 
		// Appended even when the /dev scan already listed the same path.
		DeviceTypeDetector dtd = AppContext.getInstance().getDeviceTypeDetector();
		if ( dtd.getDeviceType() == DeviceTypeDetector.DeviceType.Sunmi ) {
			if ( dtd.getPrinterType() == DeviceTypeDetector.PrinterType.SunmiT10 ) {
	   			lst.add(new NativePortInfo("/dev/ttyHSL1"));			
			}
		}
   		return lst;
	}
	

	// -------------------------------------------------------------------------------------------------	
	@Override
	protected void pumpIn() {
		// Reads only as many bytes as available() reports and copies them into inBuffer; any
		// exception is ignored and the call simply returns.
		if ( device != null  && device.canRead() ) {
			try {
		        int i, bytesRead = inputStream.available();
		        if ( bytesRead > 0 ) {
		            byte[] bufIn = new byte[ bytesRead ];
		            inputStream.read( bufIn );
		            byte b;
		            for ( i = 0; i < bytesRead; i++ ) {
		            	b = bufIn[ i ];
		            	inBuffer.put( b );
		            }
		        }		        
			}
			catch( Exception exc ) {				
			}
		}
	}	

	
	// -------------------------------------------------------------------------------------------------
	@Override
	protected void pumpOut() throws IOException {
		
		// All queued bytes are drained in one go; if the port was never opened they are discarded
		// rather than written.
		ArrayList<Byte> list = new ArrayList<Byte>();
    	outBuffer.drainTo( list );
        int nCnt = list.size();
        byte[] bufOut = new byte[ nCnt];
        for ( int index = 0; index < nCnt; index++ )
        	bufOut[ index ] = list.get( index );
		if ( device != null ) {
            outputStream.write( bufOut );
		}
	}	

	
	// -------------------------------------------------------------------------------------------------	
	@Override
	@SneakyThrows
	protected void checkOpen() {
		// Throws if device is null; this is only valid after open2.
		if ( !( device.canRead() && device.canWrite()) )
			throw new CommException("Port jest zamkniety");
	}

	
	@Override
	public void open2( String url, CommPort.BaudRate baudRate, CommPort.DataBits dataBits, CommPort.StopBits stopBits, CommPort.Parity parity ) throws CommException {
		int baudrate = baudRate.getValue();
		try {
			device = new File( url );
            // Both streams share this one descriptor.
            fileDescriptor = open( device.getAbsolutePath(), baudrate, 0 );
            inputStream = new FileInputStream( fileDescriptor );
            outputStream = new FileOutputStream( fileDescriptor );
		}
		catch ( Exception exc ) {
			throw new CommException(context.getString( StringIds.portOpenError),exc);
		}
		catch ( UnsatisfiedLinkError exc ) {
			// UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch;
			// wrapping it means callers see only CommException when the native library is missing.
			throw new CommException(context.getString( StringIds.portOpenError),new Exception( exc ));
		}

 		// The inherited reader field keeps repeated open2 calls from starting a second thread; the
 		// thread name carries the url.
 		if ( reader == null ) {
	        reader = new ReaderTask();
	        new Thread( reader, "NativeCommRunnable (" + url + ")"  ).start();
 		}
	}
	

	/**
	 * Writes straight to the stream, bypassing outBuffer. With request set, pending input is
	 * cleared first so the reply is not mixed with earlier bytes. SneakyThrows lets the
	 * CommException propagate without a throws clause.
	 */
	@Override
	@SneakyThrows
	public void writeByte( byte b, boolean request ) {
		if ( request )
			inBuffer.clear();
		try {
			outputStream.write( b );
		}
		catch ( IOException exc ) {
			throw new CommException(context.getString( StringIds.portWriteError),exc);
		}	
	}
	
	
	@Override
	public void close() {
		
		// The reader task is stopped before the descriptor is closed; closePort is called only
		// while the device file still reports read and write access.
		if ( reader != null ) {
			reader.stop();
			reader = null;
		}
		if ( isActive() )
			closePort();
	}


	@Override
	public void setDTR( boolean value ) {}

	
	@Override
	public void setRTS( boolean value ) {}


	@Override
	public boolean isActive() {
		 // Checks the file permissions of the device path, not whether the descriptor is still
		 // open.
		 return (( device != null ) && ( device.canRead() && device.canWrite() ));
	}
	
	
	@Override
	public boolean isReady() {
		// Always false for this port type.
		return false;
	}

}
