package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.screens.base.BackupObjectScreen;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseActivator;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

import java.io.IOException;
import java.util.Base64;

/**
 *  The licence screen (super users only): activates the server's licence in the way the request's
 *  activation parameter names: online, a cluster node (clusterNodeID), a supplied key (licenseKey, in
 *  the Base64 text form of KeyEncoder), an offline activation request, which the page gets as
 *  activationRequest, or a restore of the saved licence file.
 */
public class LicenseScreen extends BackupObjectScreen {
	/** The parameter that names the way of activation. */
	public static final String ACTIVATION = "activation";
	/** The parameter with the supplied licence key. */
	public static final String LICENSE_KEY = "licenseKey";

	@Override
	public String getName() {
		return "LicenseScreen";
	}

	@Override
	public void execute(WebRequestContext ctx) throws WebException, InvalidUserException {
		// Must come first: it binds AccessRights, attributes and ErrorMessages, which everything
		// below reads. A request with no signed-in user is refused here.
		processRequest(ctx);
		// Here the refusal is an error on the page plus setProcessed(false), not an exception.
		if (!AccessRights.isSuperUser()) {
			ErrorMessages.addError(ACTIVATION, "Only a super user may activate the licence");
			ctx.setProcessed(false);
			return;
		}
		LicenseActivator activator = new LicenseActivator(AccessRights, ctx);
		// A missing parameter reads as "" and goes to the default branch, which is an error.
		String activation = attributes.getString(ACTIVATION, "");
		switch (activation) {
		case "online":
			activator.activate();
			break;
		case "clusterNode":
			setAllowSync(false);
			reloadClusterNode();
			activator.activateClusterNode(clusterNode);
			break;
		case "key":
			activator.activateWithLicenseKey(licenseKey());
			break;
		case "request":
			// The activation request is put on the page, not sent.
			attributes.put("activationRequest", activator.generateActivationRequest());
			break;
		case "restore":
			try {
				activator.restoreLicenseFile();
			} catch (IOException e) {
				throw new WebException("Could not restore the licence file: " + e.getMessage(), e);
			}
			break;
		default:
			ErrorMessages.addError(ACTIVATION, "No way of activation " + activation);
			throw new WebDisplayErrorException(ErrorMessages.toString());
		}
	}

	private byte[] licenseKey() throws WebDisplayErrorException {
		String key = attributes.getString(LICENSE_KEY);
		try {
			if (key != null && key.trim().length() > 0) {
				// The MIME decoder skips line breaks and other characters outside the Base64
				// alphabet, so a key pasted across several lines still decodes.
				return Base64.getMimeDecoder().decode(key.trim());
			}
			// A null or blank key ends in the same display error as a key that cannot be decoded.
			ErrorMessages.addError(LICENSE_KEY, "No licence key given");
		} catch (IllegalArgumentException e) {
			ErrorMessages.addError(LICENSE_KEY, "Not a licence key: " + e.getMessage());
		}
		throw new WebDisplayErrorException(ErrorMessages.toString());
	}
}
