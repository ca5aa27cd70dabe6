package oracle.security.am.extensibility.lifecycle.distribution;

import java.io.Serializable;

import oracle.security.am.foundation.distributor.Distributable;

/**
 * Distributable object that implements the Distributable object that carries the data from this class to the Distributor
 * and onto the DistributionListener. The data is a JarObject which will typically contain a raw jar file byte stream inside.
 */

public class JarDistributable implements Distributable{
	
	/**
	 * Fields are set only in the constructor and never changed. The data reference is kept as
	 * given, not copied.
	 */
	private String context;
	private int version;
	private Serializable data;

	public JarDistributable(String context, int version, Serializable data){
		super();
		this.context = context;
		this.version = version;
		this.data = data;
	}

	@Override
	public String getContext() {
		return context;
	}

	@Override
	public Serializable getData() {
		return data;
	}

	@Override
	public int getVersion() {
		return this.version;
	}
	
}
