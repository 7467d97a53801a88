/*
 * IOException thrown when the daemon ends the connection mid-read.
 */
package exceptions;

import java.io.IOException;

public class ResillientSocketClosedException extends IOException{

	public ResillientSocketClosedException(String message) {
		super(message);
	}

}
