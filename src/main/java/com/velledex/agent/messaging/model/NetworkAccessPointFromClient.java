package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

@JsonTypeName("networkAccessPointFromClient")
@JsonDeserialize(as = NetworkAccessPointFromClient.class)
public class NetworkAccessPointFromClient implements Serializable {
	private static final long serialVersionUID = 1L;
	private String apType;
	private String networkAccessPointId;
	private String networkId;
	private String cellType;
	private String moreInfoClient;
	/**
	 * Null when the client sent no position.
	 */
	private Double latitude = null;
	private Double longitude = null;

	/**
	 * Gets ap type.
	 * @return the ap type
	 */
	public String getApType() {
		return apType;
	}

	/**
	 * Sets ap type.
	 * @param apType the ap type
	 */
	public void setApType(String apType) {
		this.apType = apType;
	}

	/**
	 * Gets network access point id.
	 * @return the network access point id
	 */
	public String getNetworkAccessPointId() {
		return networkAccessPointId;
	}

	/**
	 * Sets network access point id.
	 * @param networkAccessPointId the network access point id
	 */
	public void setNetworkAccessPointId(String networkAccessPointId) {
		// The argument must not be null. Values longer than 255 characters are shortened; shorter
		// values are stored unchanged.
		this.networkAccessPointId = networkAccessPointId.length() > 255 ? networkAccessPointId.substring(0, 255) : networkAccessPointId ;
	}

	/**
	 * Gets network id.
	 * @return the network id
	 */
	public String getNetworkId() {
		return networkId;
	}

	/**
	 * Sets network id.
	 * @param networkId the network id
	 */
	public void setNetworkId(String networkId) {
		// The argument must not be null. Values longer than 255 characters are shortened; shorter
		// values are stored unchanged.
		this.networkId = networkId.length() > 255 ? networkId.substring(0, 255) : networkId ;
	}


	/**
	 * Gets cell type.
	 * @return the cell type
	 */
	public String getCellType() {
		return cellType;
	}

	/**
	 * Sets cell type.
	 * @param cellType the cell type
	 */
	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	/**
	 * Gets latitude.
	 * @return the latitude
	 */
	public Double getLatitude() {
		return latitude;
	}

	/**
	 * Sets latitude.
	 * @param latitude the latitude
	 */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Gets longitude.
	 * @return the longitude
	 */
	public Double getLongitude() {
		return longitude;
	}

	/**
	 * Sets longitude.
	 * @param longitude the longitude
	 */
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Gets more info client.
	 * @return the more info client
	 */
	public String getMoreInfoClient() {
		return moreInfoClient;
	}

	/**
	 * Sets more info client.
	 * @param moreInfoClient the more info client
	 */
	public void setMoreInfoClient(String moreInfoClient) {
		this.moreInfoClient = moreInfoClient;
	}

	@Override
	public String toString() {
		// Used for logging; cellType is not included.
		return "apType=" + apType + ", networkAccessPointId=" + networkAccessPointId + ", networkId=" + networkId +
				", latitude=" + latitude + ", longitude=" + longitude + ", moreInfoClient=" +
				moreInfoClient;
	}

}
