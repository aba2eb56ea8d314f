/*
 * Holds the display fields of one AIS target and turns them into a one-line label. When a ShipInfo
 * record is attached in data, toString picks the label from data.msgType. Without one, it formats
 * the target's own name or id, callsign, destination, speed and the inherited value field.
 */
package app.track;

public final class AisTarget extends AbstractItem
{

	public String id;
	public String shipName;
	public String callsign;
	public String destination;
	public double speed;
	public ShipInfo data;

	/**
	 * Strings start empty, so the shipName.length() checks in toString do not hit null unless a
	 * caller later assigns null.
	 */
	public AisTarget()
	{
		id = "";
		shipName = "";
		callsign = "";
		destination = "";
		speed = 0.0D;
	}

	@Override
	public final String toString()
	{
		if (data != null)
		{
			StringBuilder b = new StringBuilder();
			if (data.msgType == 9)
			{
				b.append("Aircraft ").append(data.mmsi);
			}
			else if (data.msgType == 4)
			{
				b.append("Base Station ").append(data.mmsi);
			}
			else if (data.msgType == 8)
			{
				b.append("Weather ").append(data.mmsi);
			}
			else if (data.msgType == 14)
			{
				b.append("Safety Msg ").append(data.mmsi);
			}
			else if (data.msgType == 21)
			{
				b.append("AtoN ").append(data.shipName);
				b.append(", ").append(AisShipStore.shipTypeName(data.shipType));
			}
			else
			{
				b.append(data.shipName.length() > 0 ? data.shipName : data.mmsi);
				b.append(", ").append(AisShipStore.navStatusName(data.shipType));
				b.append(", ").append(String.format("%3.1f kn", data.speed));
				b.append(String.format(", %3.1f nm", data.minDistance));
				if (data.tcpa > 0)
				{
					// The whole part of tcpa is taken as hours and the fraction as minutes. For
					// example, tcpa 1.75 gives hours 1, and 1.75 * 60 = 105, 105 % 60 = 45, which
					// prints "1:45".
					int hours = (int) data.tcpa;
					int min = (int) (data.tcpa * 60 % 60);
					b.append(String.format(", %d:%02d, %3.1f nm", hours, min, data.cpa));
				}
			}

			return b.toString();
		}
		else if (speed > 0.0)
		{
			return String.format("%s, %s, %s, %3.1f kn, %3.1f nm", shipName.length() > 0 ? shipName : id, callsign, destination, speed, value);
		}
		else
		{
			return String.format("%s, %s, %s, --, %3.1f nm", shipName.length() > 0 ? shipName : id, callsign, destination, value);
		}
	}

}
