/*
 * Receives jar distributions on a managed server, writes the jar bytes to the distributed plugins
 * directory and reports the result to the admin server. receiveDistribution uses the
 * distributable's data only as a null check. It reads the current JarObject from the
 * JarDistributorImpl singleton and writes its bytes through writeToFile. It then sends that
 * JarObject's admin message back with either the command's success state or that state's anti
 * state. The listener keeps no per-instance state.
 */
package oracle.security.am.extensibility.lifecycle.distribution;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.common.utilities.server.PlatformSupportHelper;
import oracle.security.am.extensibility.lifecycle.Commands;
import oracle.security.am.extensibility.lifecycle.PluginConstants;
import oracle.security.am.extensibility.lifecycle.States;
import oracle.security.am.extensibility.lifecycle.messaging.AdminPluginMessage;
import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;
import oracle.security.am.extensibility.lifecycle.utils.NodeUtil;
import oracle.security.am.foundation.distributor.Distributable;
import oracle.security.am.foundation.distributor.DistributionListener;
import oracle.security.am.foundation.distributor.exceptions.DistributionRuntimeException;

/**
 * Jar Deployment Distribution Listener class.
 * This class is required to receive and persist jar files in the managed servers.
 */
public class JarDistributionListenerImpl implements DistributionListener{
	
	private static long serialVersionUID = 1;
	private static final String CLASS_NAME = JarDistributionListenerImpl.class.getName();
	private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);

	@Override
	public void receiveDistribution(Distributable aDistributable) {

		final String METHOD_NAME = "receiveDistribution";
		LOGGER.entering(CLASS_NAME, METHOD_NAME);

		boolean receiveStatus = false;
		String resultState = null;
		String successState = null;
		AdminPluginMessage msg = null;
		JarObject job = null;
		Object obj = aDistributable.getData();
		// A distribution with no data returns at once, and no message is sent to admin.
		if (obj == null) {
			return;
		}
		if (obj != null) {
			try {
			  // The payload comes from the distributor's shared map rather than from
			  // aDistributable, so it is whatever was most recently stored there.
			  job = getLatestData();
			  LOGGER.log(Level.FINE, "Received file distribution from Admin: " + job.getFileName());
			  msg = job.getAdminMessage();
			  // successState is resolved before the write so that the failure branch can derive
			  // its anti state from it.
			  successState = Commands.getCommand(msg.getCommand()).getSuccessState();
			  byte[] distData = (byte[]) job.getData();
				InputStream is = new ByteArrayInputStream(distData);
				receiveStatus = writeToFile(is, job.getFileName());
			} catch (Exception e) {
				// Any exception from fetching the payload or writing the file lands here and
				// leaves receiveStatus false, so a failure state is reported.
				receiveStatus = false;
				LOGGER.log(Level.FINE, "IOException in writing the received distribution", e);

			}

			if (receiveStatus){
				resultState = successState;
			}
			else{
				// Sending a failure state to Admin.
				resultState = (States.getAntiState(successState)).getName();
			}
				
			// A message is sent on both the success and the failure path.
			NodeUtil.sendMessageToAdmin(msg, resultState) ; // send confirmation
		}

		LOGGER.exiting(CLASS_NAME, METHOD_NAME);
		
	}

	/**
	 * Writes the jar file to disk in the distributed plugins location.
	 * 
	 * @param is stream with the jar file contents
	 * @param name file name of the jar
	 * @return true once the file has been written
	 */
	boolean writeToFile(InputStream is, String name) throws IOException {

		final String METHOD_NAME = "writeToFile";
		LOGGER.entering(CLASS_NAME, METHOD_NAME);

		// The target path is the domain config directory plus the PluginDistributedPathOffset
		// directory, qualified with the jar file name.
		String FQJarFileName = CommonUtilities.makeQualifiedName(
				PlatformSupportHelper.getDomainConfigDirectory() + CommonUtilities.getDirPath("PluginDistributedPathOffset"), name);

		File file = new File(FQJarFileName);

		byte[] buf = new byte[PluginConstants.FILE_COPY_BYTE_CHUNK_SIZE];

		BufferedInputStream bis = new BufferedInputStream(is);

		FileOutputStream fos = null;

		try {
			// A FileOutputStream opened this way replaces any existing file of the same name.
			fos = new FileOutputStream(file);
			int chunk = 0;
			// Copies in chunks of up to FILE_COPY_BYTE_CHUNK_SIZE bytes until read returns -1.
			// Each write uses the count actually read, so a short final chunk is not padded.
			while ((chunk = bis.read(buf, 0, buf.length)) != -1) {
				fos.write(buf, 0, chunk);
			}
		} catch (IOException ioe) {
			LOGGER.throwing(CLASS_NAME, METHOD_NAME, ioe);
			throw ioe;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}

		LOGGER.exiting(CLASS_NAME, METHOD_NAME);

		// Reached only when the copy has finished; a failure throws instead of returning false.
		return true;

	}

	JarObject getLatestData() throws DistributionRuntimeException {

		final String METHOD_NAME = "getLatestData";
		LOGGER.entering(CLASS_NAME, METHOD_NAME);

		JarDistributorImpl dist = JarDistributorImpl.getSingletonInstance();

		LOGGER.exiting(CLASS_NAME, METHOD_NAME);

		return (JarObject) dist.getCurrentObject();
	}

	@Override
	public boolean equals(Object obj){
		// All instances of this exact class compare equal, which matches the class-based hashCode
		// below; instances of subclasses are not equal to it.
		return obj != null && obj.getClass().equals(JarDistributionListenerImpl.class);
	}

	@Override
	public int hashCode(){
		return JarDistributionListenerImpl.class.hashCode();
	}

}
