package spry.input;

import java.util.ArrayList;
import java.util.List;

import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;

/**
 * Lists what an STDF file holds, to compare a converted file with its source: its tests
 * ("number name") and its parts ("id head/site hardbin/softbin P|F: number=result[F] ...").
 */
public class LoadedParts {
	public static List<String> tests(RecordBasedDataStore ds) {
		List<String> tests = new ArrayList<>();
		for (Test test : ds.getTestHolder().getTestList().getTests()) {
			tests.add(test.getNumber() + " " + test.getName());
		}
		return tests;
	}

	public static List<String> parts(RecordBasedDataStore ds) {
		List<String> parts = new ArrayList<>();
		for (PartInsertion part : ds.getPartResultHolder().getParts()) {
			StringBuilder sb = new StringBuilder(part.getId()).append(' ').append(part.getHead_num()).append('/')
					.append(part.getSite_num()).append(' ').append(part.getHardwareBin().getNumber()).append('/')
					.append(part.getSoftwareBin().getNumber()).append(part.isFailed() ? " F:" : " P:");
			for (Test test : ds.getTestHolder().getTestList().getTests()) {
				TestResult result = part.getResultForTest(test);
				if (result != null) {
					sb.append(' ').append(test.getNumber()).append('=').append(result.getResultString())
							.append(result.isTestFailed() ? "F" : "");
				}
			}
			parts.add(sb.toString());
		}
		return parts;
	}
}
