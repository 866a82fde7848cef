package com.ixsafen.NAME;

public final class Manifest {

	public static final class permission {

		/**
		 * Permission name constant; its value is under the com.briverel.cargame package.
		 */
		public static final String C2D_MESSAGE = "com.briverel.cargame.permission.C2D_MESSAGE";

	}

}
