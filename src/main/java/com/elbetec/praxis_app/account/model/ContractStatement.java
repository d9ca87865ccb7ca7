package com.elbetec.praxis_app.account.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContractStatement
{
	/**
	 * id identifies this statement. contractId is the contract kind, which Account compares with
	 * "2" and "3".
	 */
	public String id;
	public String contractId; // id of contract

	public String name = "";
	public String sectionName = "";
	public String intro = "";

	public boolean signed = false; // document has been signed
	/**
	 * false means a confirmation checkbox is enough.
	 */
	public boolean needsSignature = true; // if document needs to be signed (or just a confirmation checkbox)

	public Date signedDate;
	public String signedPlace;
	public String formTemplate;

	public List<DocumentLink> extraDocs = new ArrayList<>();// if there are more documents in this contract

	// a http url to contract template url
	public String templateUrl;

	// signed document url
	public String signedContractUrl;
}
