package spry.model.equipment;

import java.io.Serializable;

import spry.reader.stdf.SDR;

/**
 * 	Group of correlated test sites simultaneously operating in conjunction with one
 * another.
 */
public class TestSiteGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Integer headNumber = null;
	private Equipment handler = null;
	private String handlerType = null;
	private Equipment loadBoard = null;
	private Equipment contactor = null;
	private Equipment probeSystem = null;
	private Equipment probeCard = null;
	
	private SDR sdr = null;

	public TestSiteGroup(SDR sdr) {
		// With a null SDR every field stays null and the setters never write back.
		if (sdr == null) {
			return;
		}
		this.sdr = sdr;
		headNumber = (int) sdr.getHead_num();
		// Equipment(String) turns null ids into empty names, so these fields are never null once
		// an SDR is given.
		handler = new Equipment(sdr.getHand_id());
		handlerType = sdr.getHand_typ();
		loadBoard = new Equipment(sdr.getLoad_id());
		contactor = new Equipment(sdr.getCont_id());
		probeSystem = new Equipment(sdr.getCard_typ());
		probeCard = new Equipment(sdr.getCard_id());
	}

	/**
	 * @return the sdr
	 */
	public SDR getSdr() {
		return sdr;
	}

	/**
	 * @return the head
	 */
	public Integer getHeadNumber() {
		return headNumber;
	}

	/**
	 * @return the handler
	 */
	public Equipment getHandler() {
		return handler;
	}

	/**
	 * @return the load
	 */
	public Equipment getLoadBoard() {
		return loadBoard;
	}

	/**
	 * @return the contactor
	 */
	public Equipment getContactor() {
		return contactor;
	}

	/**
	 * @return the probeSystem
	 */
	public Equipment getProbeSystem() {
		return probeSystem;
	}

	/**
	 * @return the probeCard
	 */
	public Equipment getProbeCard() {
		return probeCard;
	}

	/**
	 * @param handler the handler to set
	 */
	public void setHandler(Equipment handler) {
		this.handler = handler;
		// A null argument clears only the field; the SDR keeps its previous id.
		if (handler != null && sdr != null) {
			sdr.setHand_id(handler.toString());
		}
	}

	/**
	 * @param loadBoard the loadBoard to set
	 */
	public void setLoadBoard(Equipment loadBoard) {
		this.loadBoard = loadBoard;
		if (loadBoard != null && sdr != null) {
			sdr.setLoad_id(loadBoard.toString());
		}
	}

	/**
	 * @param contactor the contactor to set
	 */
	public void setContactor(Equipment contactor) {
		this.contactor = contactor;
		if (contactor != null && sdr != null) {
			sdr.setCont_id(contactor.toString());
		}
	}

	/**
	 * @param probeSystem the probeSystem to set
	 */
	public void setProbeSystem(Equipment probeSystem) {
		this.probeSystem = probeSystem;
		if (probeSystem != null && sdr != null) {
			sdr.setCard_typ(probeSystem.toString());
		}
	}

	/**
	 * @param probeCard the probeCard to set
	 */
	public void setProbeCard(Equipment probeCard) {
		this.probeCard = probeCard;
		if (probeCard != null && sdr != null) {
			sdr.setCard_id(probeCard.toString());
		}
	}


	/**
	 * @return handler type
	 */
	public String getHandlerType() {
		return handlerType;
	}

	/**
	 * @param handlerType new handler type
	 */
	public void setHandlerType(String handlerType) {
		// Only the field changes here; the SDR hand type keeps its value.
		this.handlerType = handlerType;
	}
	
	/**
	 * @return highest site number of the group, or null if none is known
	 */
	public Integer getMaxSite() {
		if (sdr != null) {
			short[] sites = sdr.getSite_num();
			if (sites != null) {
				// Starting at -1 means an empty array, or one with only negative entries, gives
				// null; for sites {2, 0, 5} the result is 5.
				short maxSite = -1;
				for (int i=0;i<sites.length;++i) {
					if (sites[i] > maxSite) {
						maxSite = sites[i];
					}
				}
				if (maxSite > -1) {
					return (int) maxSite;
				}
			}
		}
		return null;
	}

}
