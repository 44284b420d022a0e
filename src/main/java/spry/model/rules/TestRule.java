/*
 * Holds one rule keyed by program, test number and test name, plus flags naming which identity
 * values (lot, wafer, part serial, x, y, timestamp) a matching test carries and an optional new
 * name. match compares a result's number, program and name against the key and, on success, copies
 * the set flags into a fresh TestChanges, otherwise returning null. Equality, hashing and ordering
 * depend only on program, number and name.
 */
package spry.model.rules;

import java.util.Objects;

/**
 * Class for rules specifying tests that need unusual treatment.
 *
 * This includes tests whose values increase from wafer to wafer, or lot to lot, or part to part.
 * Tests that need to extract their values from the ID scheme in the result record.
 *
 */
public class TestRule implements DataRule, Comparable<TestRule>
{
	private String program;
	private long number;
	private String name;

	/**
	 * When true, any test name matches once number and program agree.
	 */
	private boolean allNames = false;

	private boolean isWafer = false;
	private boolean isLot = false;
	private boolean isPartSerial = false;
	private boolean isX = false;
	private boolean isY = false;
	private boolean silent = false;

	private boolean isTimestamp = false;

	/**
	 * Null leaves the test name unchanged in the TestChanges returned by match.
	 */
	private String newName = null;

	public TestRule()
	{

	}

	public TestRule(final long number, final String testName, final String program)
	{
		this.number = number;
		this.name = testName;
		this.program = program;
	}

	public String getProgram()
	{
		return program;
	}

	public void setProgram(String program)
	{
		this.program = program;
	}

	public long getNumber()
	{
		return number;
	}

	public void setNumber(long number)
	{
		this.number = number;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isWafer()
	{
		return isWafer;
	}

	public void setWafer(boolean isWafer)
	{
		this.isWafer = isWafer;
	}

	public boolean isLot()
	{
		return isLot;
	}

	public void setLot(boolean isLot)
	{
		this.isLot = isLot;
	}

	public boolean isPartSerial()
	{
		return isPartSerial;
	}

	public void setPartSerial(boolean isPartSerial)
	{
		this.isPartSerial = isPartSerial;
	}

	public boolean isAllNames()
	{
		return allNames;
	}

	public void setAllNames(boolean allNames)
	{
		this.allNames = allNames;
	}

	public String getNewName()
	{
		return newName;
	}

	public void setNewName(String newName)
	{
		this.newName = newName;
	}

	public boolean isX()
	{
		return isX;
	}

	public void setX(boolean isX)
	{
		this.isX = isX;
	}

	public boolean isY()
	{
		return isY;
	}

	public void setY(boolean isY)
	{
		this.isY = isY;
	}





	public boolean isTimestamp()
	{
		return isTimestamp;
	}

	public void setTimestamp(boolean isTimestamp)
	{
		this.isTimestamp = isTimestamp;
	}

	/**
	 * Matches when num equals number, progName equals program, and testName either equals name or
	 * matches it as a regular expression, so name "VDD.*" accepts testName "VDD_CORE". progName
	 * and testName must be non-null, and name must be non-null unless allNames is set.
	 */
	public TestChanges match(long num, String testName, String progName)
	{
		boolean matched = false;

		if (num == number)
		{
			if (progName.equals(program))
			{
				if (allNames || testName.equals(name) || testName.matches(name))
				{
					matched = true;
				}
			}
		}

		TestChanges changes = null;

		if (matched)
		{
			changes = new TestChanges();

			if (isLot)
			{
				changes.lot = true;
			}
			if (isWafer())
			{
				changes.wafer = true;
			}
			if (isPartSerial())
			{
				changes.serial = true;
			}
			if (isX)
			{
				changes.x = true;
			}
			if (isY)
			{
				changes.y = true;
			}

			if (isTimestamp)
			{
				changes.setTimeStamp(true);
			}

			if (newName != null)
			{
				changes.newName = newName;
			}
		}

		return changes;
	}

	public boolean isSilent()
	{
		return silent;
	}

	public void setSilent(boolean value)
	{
		silent = value;
	}

	public String toString()
	{
		return String.format("%s %d %s", program, number, name);
	}

	public int hashCode()
	{
		return Objects.hash(program, number, name);
	}

	public boolean equals(final Object o)
	{
		// Two rules are equal when their "program number name" strings agree, so flags and newName
		// play no part.
		return (o instanceof TestRule) && (this.toString().equals(o.toString()));
	}

	@Override
	public int compareTo(final TestRule o)
	{
		// Orders by that same string, so numbers compare as text: with equal program, number 10
		// sorts before 9.
		return this.toString().compareTo(o.toString());
	}
}
