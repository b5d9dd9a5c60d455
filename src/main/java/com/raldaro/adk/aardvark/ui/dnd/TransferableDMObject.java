/*
 * Wraps a single DMObject so it can be carried by Swing drag and drop under exactly one data
 * flavor. A drop target asks for that flavor and receives the same wrapped reference back; any
 * other flavor is refused.
 */
package com.raldaro.adk.aardvark.ui.dnd;

import com.raldaro.adk.aardvark.datamodel.DMObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class TransferableDMObject implements Transferable {

	/**
	 * Built from a class, so its MIME type is the serialized-object type for DMObject; the string
	 * is only the human-readable name.
	 */
	public static final DataFlavor DMOBJECT_DATA_FLAVOR = new DataFlavor( DMObject.class, "Data Model Object" );
	
	private static final DataFlavor FLAVORS_SUPPORTED[] = { DMOBJECT_DATA_FLAVOR };
	
	protected DMObject dmObject;
	
	public TransferableDMObject( DMObject dmo ) {
		dmObject = dmo;
	}
	
	// Methods for the Transferable Interface

	/** @inheritDoc */
	public DataFlavor[] getTransferDataFlavors() {
		
		return FLAVORS_SUPPORTED;
	}
	
	/** @inheritDoc */
	public boolean isDataFlavorSupported( DataFlavor flavor ) {
		
		// Equality with the one supported flavor is the whole test, so a null or foreign flavor
		// yields false.
		return DMOBJECT_DATA_FLAVOR.equals( flavor );
	}

	/** @inheritDoc */
	public Object getTransferData( DataFlavor flavor )
	throws UnsupportedFlavorException, IOException {

		if ( DMOBJECT_DATA_FLAVOR.equals( flavor ) ) {
			return dmObject;
		}
		else {
			// Any flavor except DMOBJECT_DATA_FLAVOR ends here, as the Transferable contract
			// requires.
			throw new UnsupportedFlavorException( flavor );
		}
	}

	@Override
	public String toString() {
		return "TransferableDMObect (" + dmObject.getClass().getName() + ")";
	}
}
