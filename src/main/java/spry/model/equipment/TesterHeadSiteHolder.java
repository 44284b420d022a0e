package spry.model.equipment;

public interface TesterHeadSiteHolder {

	/**
	 * 	Get site number
	 * @return site number
	 */
	public abstract short getSite_num();

	/**
	 * set site number
	 * @param site_num new site_num
	 */
	public abstract void setSite_num(short site_num);

	/**
	 * get head number
	 * @return head number
	 */
	public abstract short getHead_num();

	/**
	 * set head number
	 * @param head_num new value for head number
	 */
	public abstract void setHead_num(short head_num);

}
