// Stand-in for the terminal library's ProfileException.
package com.sshtools.profile;

public class ProfileException extends Exception {
	public ProfileException(Throwable cause) {
		super(cause);
	}
}
