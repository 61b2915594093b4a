/*
 * Wraps a jSSC SerialPort as a line reader and as a pair of byte streams. The constructor opens
 * the port with 8 data bits, 1 stop bit and no parity, and ends the process if it cannot be
 * opened; it then builds the stream adapters. readLine and the InputStream poll the driver's input
 * buffer every 10 ms, so they block until data arrives, while write and read go through the
 * adapters.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class SerialCommJssc {

  private String serialPortName = null;
  private int serialBitRate = -1;
  private InputStream in = null;
  private OutputStream out = null;
  private SerialPort serialPort = null;
  
  public SerialCommJssc(String name, int bitRate) {

    serialPortName = name;
    serialBitRate = bitRate;

    // Exceptions that escape connect leave the streams null and are only printed.
    try {
      connect();
    } catch (Exception e) {
      in = null;
      out = null;
      System.out.println("ERROR: " + e.getMessage());
      e.printStackTrace();
    }
    
  }
  
  /**
   * Open failures end the process: 1 when openPort returns false, 2 for a busy port, and 3 for a
   * missing port or any other error. A failure to set parameters is only printed, and the port is
   * kept as opened.
   */
  private void connect() {
	SerialPort port = new SerialPort(serialPortName);
    try {
    	if (!port.openPort()) {
    		System.out.println("ERROR cannot open port " + serialPortName);
    		System.exit(1);
    	}
    } catch (SerialPortException e) {
		System.out.println("ERROR: " + e.getMessage());
		if (e.getExceptionType().equals(SerialPortException.TYPE_PORT_BUSY)) {
    		System.out.println("ERROR cannot open port " + serialPortName);
    		System.exit(2);
		}
		if (e.getExceptionType().equals(SerialPortException.TYPE_PORT_NOT_FOUND)) {
    		System.out.println("ERROR cannot find port " + serialPortName);
    		System.exit(3);
		}
		else {
    		System.out.println("ERROR unknown error opening port " + serialPortName);
    		System.exit(3);
		}
    }
    try {
		port.setParams(serialBitRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
	} catch (SerialPortException e) {
		System.out.println("ERROR: " + e.getMessage());
		e.printStackTrace();
	}
    // The port must be stored first because the stream getters build adapters around serialPort;
    // since in and out are still null here, each getter creates its adapter.
    serialPort = port;
    in = getInputStream();
    out = getOutputStream();
  }

  /**
   * Reads one byte at a time, skipping carriage returns and stopping at a newline, which is not
   * included, so "12 34\r\n" yields "12 34" and a bare newline yields an empty string. Each byte
   * is cast straight to a char with no charset decoding. Returns null if the driver throws.
   */
  public String readLine() {
	  StringBuffer sb = new StringBuffer();
	  try {
		  for (;;) {
		      if (serialPort.getInputBufferBytesCount() == 0) {
		    	  try { Thread.sleep(10); } catch (InterruptedException ignore) {}
		    	  continue;
		      }
		      byte[] bytes = serialPort.readBytes(1);
		      char ch = (char) bytes[0];
		      if (ch == '\r')
		    	  continue;
		      if (ch == '\n')
		    	  break;
		      sb.append(ch);
		    }
	  }
	  catch (SerialPortException e) {
		System.out.println("ERROR: " + e.getMessage());
		e.printStackTrace();
		return null;
	  }
	  return sb.toString();
  }
  
  public InputStream getInputStream() {
	  
	  if (in == null) {
		  in = new InputStream() {
			  
			  // Blocks until at least one byte is buffered; the mask gives 0..255, so a 0xFF byte
			  // is not mistaken for end of stream (-1).
			  public int read() throws IOException {
				  try {
					  while (serialPort.getInputBufferBytesCount() == 0) {
						  try { Thread.sleep(10); } catch (InterruptedException ignore) {}
					  }
				      byte[] bytes = serialPort.readBytes(1);
				      return bytes[0] & 0xFF;
				  }
				  catch (SerialPortException e) {
					  System.out.println("ERROR: " + e.getMessage());
					  e.printStackTrace();
					  throw new IOException(e.getMessage());
				  }
			  }
		  };
	  }
	  return in;
  }

  public OutputStream getOutputStream() {
	  
	  if (out == null) {
		  out = new OutputStream() {
			  
			  // Sends only the low 8 bits of b; the inherited array write calls this once per
			  // byte.
			  public void write(int b) throws IOException {
				  try {
					  serialPort.writeByte((byte) b);
				  }
				  catch (SerialPortException e) {
					  System.out.println("ERROR: " + e.getMessage());
					  e.printStackTrace();
					  throw new IOException(e.getMessage());
				  }
			  }
		  };
	  }
    return out;
    
  }

  /**
   * A length longer than the buffer is cut to the bytes after offset; for example, buffer 10,
   * offset 2 and length 20 give 8. Prints the bytes in hex, then writes and flushes, returning
   * false on any exception.
   */
  public boolean write(byte [] buffer, int offset, int length) {

    boolean result = false;

    if (length > buffer.length) {
      length = buffer.length - offset;
    }

    try {
    	System.out.printf("Writing:");
    	for (int i=offset; i<offset+length; i++) {
    		System.out.printf(" %02x", buffer[i]);
    	}
    	System.out.printf("\n");
    	out.write(buffer, offset, length);
    	out.flush();
    	result = true;
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Asks for at most the bytes already buffered, but at least one, because the inherited
   * InputStream.read(byte[],int,int) calls the blocking read() for every byte requested. A call
   * therefore waits for one byte and then returns what was there, or -1 on any exception.
   */
  public int read(byte [] buffer, int offset, int length) {

    int result;

    if (length > buffer.length) {
      length = buffer.length - offset;
    }

    try {
      result = in.read(buffer, offset, Math.min(length, Math.max(1, serialPort.getInputBufferBytesCount())));
    } catch (Exception e) {
      result = -1;
    }

    return result;
  }

  /**
   * False until connect has stored a port.
   */
  public boolean isOpen() {
	    return serialPort != null && serialPort.isOpened();
  }

  /**
   * The output adapter does not override flush, so this reaches the base OutputStream flush, which
   * does nothing.
   */
  public void flush() {

    try {
      out.flush();
    } catch (IOException e) {
      // Ignore these
    }

  }

  /**
   * Retrieve the serial port names available from jSSC.
   *
   * @return a String[] of port names.
   */
  public static String[] getPortNames() {

	return SerialPortList.getPortNames();
  }
  
  
	
  }
