package com.lornetor.myftpuploader.net;

import com.lornetor.myftpuploader.utils.Log;
import com.lornetor.myftpuploader.utils.Preferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class FTPClient {

	private int replyCode = 0;
	private String replyText = "";
	private BufferedReader reader = null;
	private BufferedWriter writer = null;
	private boolean echoResponses = true;
	private String dataHost = "";
	private int dataPort = 0;
	private Socket dataSocket = null;
	private Socket controlSocket = null;
	// the host name given to connect, which the server's certificate must name
	private String host = null;
	private String charset = null;

	boolean keepAliveActive = true;
	private Thread keepAliveThread = null;

	public FTPClient() {
		charset = Preferences.getString("charset", "ISO-8859-1");
	}
	
	/**
	 * Login in the FTP server.
	 * @param user the user
	 * @param pass the password
	 * @return returns true if login was succesfull
	 * @throws IOException if an error occurs while transmitting with the server
	 */
	public boolean login(String user, String pass) throws IOException {
		// send user
		int code = sendCommand("USER " + user);
		
		if (isPositiveIntermediate(code)) {
			// send password and return if login was successfull
			return isPositiveCompletion(sendCommand("PASS " + pass));
		}
		else {
			return isPositiveCompletion(code);
		}
	}
	
	/**
	 * Ends the session on the remote server
	 * @return true if the server accepted the command
	 * @throws IOException
	 */
	public boolean quit() throws IOException {
		try {
			return isPositiveCompletion(sendCommand("QUIT"));
		} finally {
			controlSocket.close();
		}
	}
	
	/**
	 * Get current working directory
	 * @return the current working directory or null
	 * @throws IOException
	 */
	public String printWorkingDirectory() throws IOException {
		String workingDir = null;
		
		if (isPositiveCompletion(sendCommand("PWD"))) {
			// extract the workingDirectory
			workingDir = replyText.substring(5, replyText.indexOf("\"", 5));
		}
		return workingDir;
	}
	
	/**
	 * Make new directory
	 * @param dir
	 * @return true if the server created the directory
	 * @throws IOException
	 */
	public boolean makeDirectory(String dir) throws IOException {
		return isPositiveCompletion(sendCommand("MKD " + dir));
	}
	
	/**
	 * Change the current working directory.
	 * @param dir the sub directory to change in
	 * @return true if you have the permission to change into dir
	 * @throws IOException if the command failed
	 */
	public boolean changeDirectory(String dir) throws IOException {
		return isPositiveCompletion(sendCommand("CWD " + dir));
	}
	
	/**
	 * Delete a file on the server
	 * @param file
	 * @return true if the file was deleted
	 * @throws IOException
	 */
	public boolean deleteFile(String file) throws IOException {
		return isPositiveCompletion(sendCommand("DELE " + file));
	}

	/**
	 * Request the size of a file
	 * @param file
	 * @return true if the server answered with the size
	 * @throws IOException
	 */
	public boolean fileSize(String file) throws IOException {
		return isPositiveCompletion(sendCommand("SIZE " + file));
	}
	
	/**
	 * Set the data transfer mode to ASCII
	 * @return true if successfull
	 * @throws IOException if the command failed
	 */
	public boolean setAsciiMode() throws IOException {
		return isPositiveCompletion(sendCommand("TYPE A"));
	}
	
	private boolean enableTls() throws IOException {
		return isPositiveCompletion(sendCommand("AUTH TLS"));
	}
	
	private boolean setProtectedDataChannel() throws IOException {
		return isPositiveCompletion(sendCommand("PROT P"));
	}
	
	private boolean setProtectionBufferSize() throws IOException {
		return isPositiveCompletion(sendCommand("PBSZ 0"));
	}
	
	/**
	 * Set the data transfer mode to Binary (fastest)
	 * @return true if successfull
	 * @throws IOException if the command failed
	 */
	public boolean setBinaryMode() throws IOException {
		return isPositiveCompletion(sendCommand("TYPE I"));
	}
	
	public boolean upgradeToTls() throws KeyManagementException, NoSuchAlgorithmException, IOException {
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new SecureRandom());
		SSLSocketFactory factory = sc.getSocketFactory();
		
		// enter TLS mode
		if (enableTls()) {
			SSLSocket secureSocket = verifyHost((SSLSocket) factory.createSocket(controlSocket, host, controlSocket.getPort(), true));
			if (secureSocket != null) {
				this.writer = new BufferedWriter(new OutputStreamWriter(secureSocket.getOutputStream(), charset));
				this.reader = new BufferedReader(new InputStreamReader(secureSocket.getInputStream(), charset));
				return true;
			}
			return false;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Makes the TLS handshake check that the server's certificate names the host given to connect.
	 */
	private SSLSocket verifyHost(SSLSocket socket) {
		SSLParameters parameters = socket.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(parameters);
		return socket;
	}
	
	/**
	 * Get an output stream to the remote server
	 * @param fileName the name the uploaded file will have on the server
	 * @param secure true if connection should be established as ftps otherwise false
	 * @return an OutputStream you can write to or null if command was rejected
	 * @throws IOException if communication with the server fails
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 */
	public synchronized OutputStream openStoreStream(String fileName, boolean secure) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		OutputStream outStream = null;

		if (secure) {
			setProtectionBufferSize();
			setProtectedDataChannel();
		}
		
		// enter passive mode
		if (isPositiveCompletion(sendCommand("PASV"))) {
			// open data socket
			enterPassiveMode(replyText);
			if (secure) {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());
				SSLSocketFactory factory = sc.getSocketFactory();
				dataSocket = verifyHost((SSLSocket) factory.createSocket(new Socket(this.dataHost, this.dataPort), host, this.dataPort, true));
			}
			else
				dataSocket = new Socket(this.dataHost, this.dataPort);
			outStream = this.dataSocket.getOutputStream();
			// send store command
			if (!isPositivePreliminary(sendCommand("STOR " + fileName))) {
				// command was not accepted
				dataSocket.close();
				return null;
			}
		}
		return outStream;
	}
	
	/**
	 * Close data socket
	 * @throws IOException If the socket couldn't be closed
	 */
	public void closeDataSocket() throws IOException {
		dataSocket.close();
	}
	
	/**
	 * Send a command to the remote server
	 * @param command
	 * @return the reply code of the server
	 * @throws IOException
	 */
	public synchronized int sendCommand(String command) throws IOException {
		writer.write(command + "\r\n");
		writer.flush();
		return readReply();
	}
	
	/**
	 * Read a reply from the server
	 * @return the reply code
	 * @throws IOException
	 */
	public int readReply() throws IOException {
		String response = null;
		boolean finished = false;
		boolean multiline = false;
		String multilineMarker = null;

		while (!finished) {
			
			response = reader.readLine();
			if (response == null)
				throw new EOFException("the server closed the connection");

			// echo responses
			if (echoResponses) System.out.println(response);

			if (multiline) {
				// check if multiline is finished
				if (multilineMarker != null && response.startsWith(multilineMarker)) {
					replyCode = Integer.parseInt(response.substring(0, 3));
					replyText = response;
					finished = true;
				}
			}
			else if (Character.isDigit(response.charAt(0))
						&& Character.isDigit(response.charAt(1))
						&& Character.isDigit(response.charAt(2))
						&& response.charAt(3) == '-') {
				// multiline reply
				multiline = true;
				multilineMarker = response.substring(0, 3) + " ";
			}
			else if (Character.isDigit(response.charAt(0))
						&& Character.isDigit(response.charAt(1))
						&& Character.isDigit(response.charAt(2))
						&& response.charAt(3) == ' ') {
				// single line reply
				replyCode = Integer.parseInt(response.substring(0, 3));
				replyText = response;
				finished = true;
			}
		}
		return replyCode;
	}
	
	/**
	 * Get the reply code of the last reply
	 */
	public int getReplyCode() {
		return replyCode;
	}
	
	/**
	 * Analyse a given reply code if it is a positive completion
	 * @param replyCode the code to check
	 * @return true if code is a positive completion otherwise false
	 */
	private static boolean isPositiveCompletion(int replyCode) {
		if (replyCode >= 200 && replyCode < 300)
			return true;
		else
			return false;
	}
	
	/**
	 * Analyse a given reply code if it is a positive intermediate
	 * @param replyCode the code to check
	 * @return true if code is a positive intermediate otherwise false
	 */
	private static boolean isPositiveIntermediate(int replyCode) {
		if (replyCode >= 300 && replyCode < 400)
			return true;
		else
			return false;
	}
	
	/**
	 * Analyse a given reply code if it is a positive preliminary
	 * @param replyCode the code to check
	 * @return true if code is a positive preliminary otherwise false
	 */
	private static boolean isPositivePreliminary(int replyCode) {
		if (replyCode >= 100 && replyCode < 200)
			return true;
		else
			return false;
	}
	
	/**
	 * Disable the keep alive behaviour
	 */
	public void disableKeepAlive() {
		keepAliveActive = false;
	}

	/**
	 * Start keep alive
	 */
	public void startKeepAlive() {
		
		Runnable keepAlive = new Runnable() {
			long intervalMillis = 0;
			String command = null;
			
			{
				intervalMillis = Preferences.getInt("keepAliveInterval", 300) * 1000;
				command = Preferences.getString("keepAliveFTPCommand", null);
			}
			
			public void run() {
				try {
					Thread.sleep(intervalMillis);
				} catch (InterruptedException e1) {
					Log.log("FTPClient", "startKeepAlive", "1. " + e1.toString());
					keepAliveActive = false;
				}
				while (keepAliveActive) {
					try {
						if (controlSocket != null && !controlSocket.isClosed()) {
							Log.log("FTPClient", "startKeepAlive", "sending keep alive command: " + command);
							sendCommand(command);
						}
						else {
							keepAliveActive = false;
						}
						
					} catch (Exception e) {
						Log.log("FTPClient", "startKeepAlive", e.toString());
					} 
					try {
						Thread.sleep(intervalMillis);
					} catch (InterruptedException e) {
						Log.log("FTPClient", "startKeepAlive", "2. " + e.toString());
						keepAliveActive = false;
					}
				}
				Log.log("FTPClient", "startKeepAlive", "end of keep alive");
			}
		};
		keepAliveThread = new Thread(keepAlive);
		keepAliveThread.start();
	}
	
	/**
	 * Interrupt the keep alive thread
	 */
	public void interruptKeepAlive() {
		if (keepAliveThread != null && keepAliveThread.isAlive()) {
			try {
				keepAliveThread.interrupt();
			}
			catch (Throwable t) {
				Log.log("FTPClient", "interruptKeepAlive", t.toString());
			}
		}
	}

	/**
	 * Connect to the server
	 * @param host the host to connect to
	 * @param port the port to use for connecting
	 * @return true if connection was established
	 * @throws UnknownHostException 
	 * @throws IOException 
	 */
	public boolean connect(String host, int port) throws UnknownHostException, IOException {
		this.host = host;
		this.controlSocket = new Socket(host, port);
		if (controlSocket == null)
			return false;

		this.writer = new BufferedWriter(new OutputStreamWriter(controlSocket.getOutputStream(), charset));
		this.reader = new BufferedReader(new InputStreamReader(controlSocket.getInputStream(), charset));
		
		return isPositiveCompletion(readReply());
	}
	
	/**
	 * Set the Echo mode for the server responses on System.out
	 * @param on if echo mode should be on or off
	 */
	public void setEcho(boolean on) {
		this.echoResponses = on;
	}
	
	/**
	 * To enter in passive mode
	 * @param passiveAnswer the answer from the server including the ip and port
	 */
	private void enterPassiveMode(String passiveAnswer) {
		// extract port; the data connection goes to the host of the control connection
		String ipAndPort = passiveAnswer.substring(passiveAnswer.indexOf("(") + 1, passiveAnswer.indexOf(")"));
		StringTokenizer tokenizer = new StringTokenizer(ipAndPort, ",");
		dataHost = controlSocket.getInetAddress().getHostAddress();
		int index = 0;
		int portHigh = 0;
		int portLow = 0;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (index == 4) {
				portHigh = Integer.parseInt(token);
			}
			else if (index == 5) {
				portLow = Integer.parseInt(token);
			}
			index++;
		}
		dataPort = (portHigh << 8) | portLow;
	}
	
}
