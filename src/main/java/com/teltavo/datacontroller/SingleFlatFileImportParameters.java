package com.teltavo.datacontroller;

/**
 * Where a {@link SingleFileDataLoader} finds its file, the currency of its prices and risk model,
 * and the id under which it saves the risk model.
 */
public class SingleFlatFileImportParameters {
	private String baseCurrency;
	private String basepath;
	private String singleFileName;
	private String riskModelId;

	public String getBaseCurrency() {
		return baseCurrency;
	}

	public void setBaseCurrency(String baseCurrency) {
		this.baseCurrency = baseCurrency;
	}

	/**
	 * The directory of the file, ending in "/"; a relative path is resolved against the working
	 * directory.
	 */
	public String getBasepath() {
		return basepath;
	}

	public void setBasepath(String basepath) {
		this.basepath = basepath;
	}

	public String getSingleFileName() {
		return singleFileName;
	}

	public void setSingleFileName(String singleFileName) {
		this.singleFileName = singleFileName;
	}

	public String getRiskModelId() {
		return riskModelId;
	}

	public void setRiskModelId(String riskModelId) {
		this.riskModelId = riskModelId;
	}
}
