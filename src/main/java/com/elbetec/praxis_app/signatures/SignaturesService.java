package com.elbetec.praxis_app.signatures;

/**
 * The service behind signed contracts, registered with the service locator at start. Uploading a
 * signature is done by AccountSource (uploadContractSignature) from SignActivity; no member of this
 * service is called.
 */
public class SignaturesService {
}
