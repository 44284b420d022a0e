/*
 * Sorts chart data into named groups. partitionByRows groups the values in one column of a Swing
 * table model by a label built from other columns. partition first maps each part to a label with
 * partitionParts, and can add pass/fail flags with partitionPartsByPf. For each test,
 * partitionTest then fetches every result and hands it to partitionResults, which puts each result
 * into a GroupResults, applies sanity limits and can add test-condition and pass/fail pieces to
 * the name. partitionByTest flattens the table of groups by test into one map.
 */
package spry.ui.pro.chart;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.test.ResultsForTest;
import spry.model.test.SanityLimit;
import spry.model.test.TestResult;
import spry.model.test.TestResultHolder;
import spry.model.test.TestResultList;
import spry.model.util.GroupResults;
import spry.util.GroupingOptions;

public class TableModelPartitioner {
    /**
     * Used only for the fine-level note on empty groups and the info-level count of filtered
     * results.
     */
    static Logger logger = Logger.getLogger("spry.ui");

    /**
     * Reads rows from firstRow to the end and casts each valueColumn cell to T without a check.
     * The returned map is a view keyed by group label, and each group keeps its values in row
     * order. A null model or an empty list of columns gives an empty map.
     */
    public static <T> Map<String, Collection<T>> partitionByRows(TableModel tm,
            List<Integer> partitionColumns, Integer valueColumn, int firstRow) {
        ArrayListMultimap<String, T> partition = ArrayListMultimap.create();
        if (partitionColumns == null || partitionColumns.size() == 0
                || tm == null) {
            return partition.asMap();
        }

        // groupValues is reused across rows; every slot is overwritten before each join, so no
        // value from an earlier row is left in it.
        boolean multiPartGroup = partitionColumns.size() > 1;
        Object[] groupValues = new Object[partitionColumns.size()];

        for (int row = firstRow; row < tm.getRowCount(); row++) {
            @SuppressWarnings("unchecked")
            T value = (T) tm.getValueAt(row, valueColumn);
            if (value == null) {// ignore rows with no result
                continue;
            }

            String group = null;
            if (multiPartGroup) {
                // come up with the concatenated group label
                for (int groupIndex = 0; groupIndex < partitionColumns.size(); groupIndex++) {
                    groupValues[groupIndex] = tm.getValueAt(row,
                            partitionColumns.get(groupIndex));
                }
                // Null cells are dropped from the label: values "A", null, "C" give "A/C", and a
                // row of all nulls gives "". Rows ("A", null) and (null, "A") therefore both land
                // in group "A".
                group = Joiner.on("/").skipNulls().join(groupValues);
            } else {
                Object groupTmp = tm.getValueAt(row,
                        partitionColumns.get(0));
                // With one partition column a null cell goes to the "None" group, unlike the
                // multi-column case where nulls are just skipped.
                if (groupTmp == null) {
                    group = "None";
                } else {
                    group = groupTmp.toString();
                }
            }
            partition.put(group, value);
        }
        return partition.asMap();
    }

    /**
     * Always reports that the named group has values.
     */
    public static boolean groupHasValues(String groupName, DataStore ds) {
        return true;

    }

    /**
     * Collects the distinct values of one grouping option, keyed by their string form in a TreeMap
     * so keys come back sorted. Equal keys keep the last value put.
     */
    public static Map<String, Object> getAllFieldValues(
            Iterable<PartInsertion> partList, GroupingOptions attribute,
            List<Test> tests) {
        Map<String, Object> distinctValues = Maps.newTreeMap();// sort

        // For the test-result option the parts are not read; each test is keyed by its name, so
        // tests sharing a name leave only the last one.
        if (attribute == GroupingOptions.testResult) {
            for (Test t : tests) {
                distinctValues.put(t.getName(), t);
            }
            return distinctValues;
        }

        for (PartInsertion pi : partList) {
            Object value = attribute.getValue(pi);
            if (value != null) {
                String str = value.toString();
                // Values whose string form is empty are left out, so they never appear as a key.
                if (str == null || str.isEmpty()) {
                    continue;
                }
                distinctValues.put(str, value);
            }
        }
        return distinctValues;
    }

    /**
     * Partition the parts into different groupings depending on the
     * partition attributes and the acceptable group values
     *
     * @param parts
     * @param partitionAttributes
     *            attributes to group on
     * @param acceptableGroupValues
     *            null == ignore. otherwise, the attribute values must be
     *            among these
     */
    public static Map<PartInsertion, String> partitionParts(
            Iterable<PartInsertion> parts,
            Collection<GroupingOptions> partitionAttributes,
            boolean labelGroupNames,
            SetMultimap<GroupingOptions, String> acceptableGroupValues) {
        // Returns null, not an empty map, when there are no attributes; partition calls this only
        // when grouping fields are present.
        if (partitionAttributes == null || partitionAttributes.isEmpty()) {
            return null;
        }
        Map<PartInsertion, String> partition = new HashMap<PartInsertion, String>();
        // Resolved at most once, from the first part that reaches this point with a non-empty
        // acceptable set. The lookup uses that set's first value in iteration order and that
        // part's program, and the result is reused for every later part.
        Test testForTestResult = null;

        for (PartInsertion part : parts) {
            boolean include = true;
            // Label pieces are joined with commas, each optionally prefixed by the option's string
            // form and a colon, e.g. values L1 and 3 give "L1,3", or "X:L1,Y:3" when labelled.
            StringBuilder sb = new StringBuilder();
            for (GroupingOptions att : partitionAttributes) {
                Set<String> acceptableValues = null;
                if (acceptableGroupValues != null
                        && !acceptableGroupValues.isEmpty()) {
                    // SetMultimap.get returns an empty set for an absent key, so an attribute with
                    // no listed values does not filter parts.
                    acceptableValues = acceptableGroupValues.get(att);
                }

                Object attValue = null;

                // The test-result attribute never excludes a part. It only adds the result string
                // when the part has a result for the resolved test.
                if (att == GroupingOptions.testResult) {
                    if (part.getInsertion() != null
                            && part.getInsertion() != null) {
                        if (testForTestResult == null
                                && acceptableValues != null
                                && !acceptableValues.isEmpty()) {
                            testForTestResult = part.getInsertion()
                                    .getProgram()
                                    .getTestList()
                                    .getUniqueTestByName(
                                            acceptableValues.iterator().next());
                        }

                        if (testForTestResult != null) {
                            TestResult tr = part.getResult(testForTestResult);
                            if (tr != null) {
                                attValue = tr.getResultString();
                            }
                        }
                    }
                } else {
                    attValue = att.getValue(part);
                    // For other attributes the value's string form must be in the acceptable set
                    // when that set is non-empty; a null value then excludes the part.
                    if (acceptableValues != null && !acceptableValues.isEmpty()) {
                        if (attValue != null) {
                            include = acceptableValues.contains(attValue.toString());
                        } else {
                            include = false;
                        }
                    }
                }


                // Once a part is excluded, its remaining attributes are not checked and it gets no
                // entry in the map.
                if (!include) {
                    System.out.println("exclude");
                    break;
                }
                // Null values add no piece, so a part whose values are all null is still included,
                // with the label "".
                if (attValue != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    if (labelGroupNames) {
                        sb.append(att);
                        sb.append(":");
                    }
                    sb.append(attValue.toString());
                }
            }

            if (include) {
                partition.put(part, sb.toString());
            }
        }
        return partition;
    }

    /**
     * Adds pieces from the result's first condition set to the group name, joined by "/ ". For
     * group "L1" and condition Vdd with value 1.2 this gives "L1/ Vdd=1.2". An empty old group is
     * not added, so the name has no leading separator.
     */
    private static String addTestConditions(String oldGroup, TestResult tr,
            Collection<String> usedConditions) {
        if (tr == null || oldGroup == null || usedConditions == null) {
            return oldGroup;
        }

        try {
            TestConditionSet tcs = tr.getTestConditionN(0);
            if (tcs != null) {
                List<String> strs = Lists.newArrayList();
                if (oldGroup.length() > 0) {
                    strs.add(oldGroup);
                }

                // build each piece of the splinter group individually
                for (String condition : usedConditions) {
                    // When the condition equals the test-condition option's own string, the whole
                    // condition set's string form is used instead of a single named value.
                    if (condition.equals(GroupingOptions.testCondition.toString())) {// exact
                                                                                       // match
                        strs.add(tcs.toString());
                    } else {
                        String value = tcs.getValue(condition);
                        if (value != null) {
                            StringBuilder sb = new StringBuilder(condition)
                                    .append("=");
                            sb.append(value);
                            value = sb.toString();
                        }
                        // A missing value still takes a slot as " ", so pieces stay in the same
                        // positions across results.
                        strs.add(value == null ? " " : value);
                    }
                }
                Joiner joiner = Joiner.on("/ ");
                return joiner.join(strs);
            } else {
                return oldGroup;
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return oldGroup;
        }
    }

    /**
     * Returns null when the input is null or holds no test-condition option, which tells callers
     * to skip condition handling. Otherwise the list holds that option's string once for each time
     * it occurs.
     */
    private static Collection<String> checkForUsingTestConditions(
            Collection<GroupingOptions> groupingFields) {
        if (groupingFields == null) {
            return null;
        }
        Collection<String> conditionFields = null;
        for (GroupingOptions group : groupingFields) {
            if (group.equals(GroupingOptions.testCondition)) {
                if (conditionFields == null) {
                    conditionFields = Lists.newArrayList();
                }

                if (group.equals(GroupingOptions.testCondition)) {
                    conditionFields.add(group.toString());
                } else {
                    conditionFields.add(group.toString().replace(
                            "Test Condition ", ""));
                }
            }
        }
        return conditionFields;
    }

    /**
     * Adds one pass/fail piece for each test, in the collection's order, to each part's existing
     * label. existingPartition must not be null. The new map is a TreeMap with no comparator, so
     * parts are ordered by their natural ordering.
     */
    public static Map<PartInsertion, String> partitionPartsByPf(
            Map<PartInsertion, String> existingPartition,
            Collection<Test> testsToPartitionWith, DataStore ds,
            boolean labelGroups) {

        TestResultHolder holder = ds.getTestResultHolder();
        Map<PartInsertion, String> newPartition = Maps.newTreeMap();
        for (Entry<PartInsertion, String> entry : existingPartition.entrySet()) {
            String partGroup = entry.getValue();
            PartInsertion pi = entry.getKey();
            for (Test test : testsToPartitionWith) {
                partGroup = addPfToGroup(partGroup,
                        holder.getResultForPart(test, pi), labelGroups);
            }
            newPartition.put(pi, partGroup);
        }
        return newPartition;
    }

    /**
     * Results that are null, invalid failures, or have no test leave the name unchanged. Otherwise
     * "L1" becomes "L1,F", or "L1,<test>: F" when labelled.
     */
    private static String addPfToGroup(String groupName, TestResult tr,
            boolean labelGroups) {
        // add the pass/fail to the name

        if (tr == null || tr.isTestFailedInvalid() || tr.getTest() == null) {
            return groupName;
        }
        // groupName must not be null, because StringBuilder's String constructor throws on null.
        StringBuilder testGroupName = new StringBuilder(groupName);
        if (groupName.length() > 0) {
            testGroupName.append(",");
        }

        if (labelGroups) {
            testGroupName.append(tr.getTest().toString()).append(": ");
        }

        testGroupName.append(tr.isTestFailed() ? "F" : "P");
        groupName = testGroupName.toString();

        return groupName;
    }

    /**
     * Condition pieces are added before the pass/fail piece, giving names like "L1/ Vdd=1.2,P".
     * Returns true only when the result was added to its group.
     */
    private static boolean partitionOneResult(TestResult tr, String groupName,
            SanityLimit testSanityLimits,
            Collection<String> testConditionFields,
            Map<String, GroupResults> allGroupResults, boolean labelGroups,
            boolean partitionPF) {
        if (testConditionFields != null) {
            groupName = addTestConditions(groupName, tr, testConditionFields);
        }

        if (partitionPF) {
            groupName = addPfToGroup(groupName, tr, labelGroups);
        }

        // The group is created before the sanity check. A group whose results all fail the limits
        // still exists, with a filtered count and no results.
        GroupResults gr = allGroupResults.get(groupName);
        if (gr == null) {
            gr = new GroupResults();
            allGroupResults.put(groupName, gr);
        }

        if (testSanityLimits != null && !testSanityLimits.apply(tr)) {
            gr.incrementFilteredCount();
            return false;
        }
        gr.addResult(tr);
        return true;
    }

    /**
     * Partition the results for a particular test, taking into account device
     * partition field values.
     *
     * @param results
     *            List of test results for the input test
     * @param testSanityLimits
     *            limits used when filtering results
     * @param defaultGroupName
     *            default name for the group, if not using the device
     *            partitioning
     * @param partPartition
     *            map result to a partition, null if not usig device
     *            partitioning
     * @param groupingFields
     *            the field on which the device list is partitioned
     */
    public static Map<String, GroupResults> partitionResults(
            Iterable<TestResult> results, SanityLimit testSanityLimits,
            Map<PartInsertion, String> partPartition, String defaultGroupName,
            Collection<GroupingOptions> groupingFields, boolean labelGroups,
            boolean partitionPF, Set<PartInsertion> excludedParts) {

        // A LinkedHashMap keeps groups in the order they are first seen.
        Map<String, GroupResults> groupResults = Maps.newLinkedHashMap();
        Collection<String> testConditionFields = checkForUsingTestConditions(groupingFields);

        for (TestResult tr : results) {
            if (excludedParts != null && tr.getPart() != null
                    && excludedParts.contains(tr.getPart())) {
                continue;
            }

            // element is valid if the part is in the partition
            String groupName = defaultGroupName;
            // With a part partition, results for parts that partitionParts excluded look up null
            // and are skipped below.
            if (partPartition != null) {
                groupName = partPartition.get(tr.getPart());
            }

            if (groupName == null) {
                continue;
            }

            // Invalid results are skipped, and so are parametric results with no readings.
            if (tr.isCompleteResultNotValid() // can't draw invalid tests
                    || (tr.getResultCount() <= 0 && tr.getTest().isParametric())) {
                continue;
            }

            // List results are unpacked. Each member is checked against the excluded parts on its
            // own but takes the list's group name.
            if (tr instanceof TestResultList) {
                TestResultList resultList = (TestResultList) tr;
                for (TestResult member : resultList.getResults()) {
                    if (excludedParts != null && member.getPart() != null
                            && excludedParts.contains(member.getPart())) {
                        continue;
                    }
                    partitionOneResult(member, groupName, testSanityLimits,
                            testConditionFields, groupResults, labelGroups,
                            partitionPF);
                }
            } else {
                partitionOneResult(tr, groupName, testSanityLimits,
                        testConditionFields, groupResults, labelGroups,
                        partitionPF);
            }
        }

        for (String g : groupResults.keySet()) {
            GroupResults results1 = groupResults.get(g);
        }

        return groupResults;
    }

    /**
     * Builds the full table, then flattens it into a TreeMap keyed by "[Test ][program ]name
     * group". For example, labelled test "Idd" whose name is shared, from program P1, in group
     * "L1" gives "Test P1 Idd L1". Keys that come out the same overwrite each other.
     */
    public static Map<String, GroupResults> partitionByTest(DataStore ds,
            Collection<Test> tests, Collection<GroupingOptions> groupingFields,
            Map<Test, SanityLimit> sanityLimits, boolean labelGroups,
            boolean partitionPF, Set<PartInsertion> excludedParts,
            SetMultimap<GroupingOptions, String> groupFieldValues) {
        Table<String, Test, GroupResults> completePartition = partition(ds,
                tests, groupingFields, sanityLimits, labelGroups, partitionPF,
                excludedParts, groupFieldValues);

        // Map each test to the groups for that test
        Map<String, GroupResults> testGroupMap = Maps.newTreeMap();

        boolean includeProgram = false;
        Set<String> displayedTestNames = new HashSet<String>();
        Set<String> duplicatedTestNames = new HashSet<String>();

        // A name counts as duplicated when two or more tests have the same string form; only those
        // get their program name added.
        for (Test t : completePartition.columnKeySet()) {
            String name = t.toString();
            if (displayedTestNames.contains(name)) {
                duplicatedTestNames.add(name);
            } else {
                displayedTestNames.add(name);
            }
        }

        for (Test test : completePartition.columnKeySet()) {
            for (Entry<String, GroupResults> entry : completePartition
                    .columnMap().get(test).entrySet()) {
                // Groups with no results, for example when every result failed the sanity limits,
                // are dropped here.
                if (entry.getValue().getResults().isEmpty()) {
                    logger.fine("Group " + entry.getKey()
                            + " had no results for test " + test);
                    continue;
                }

                StringBuilder testGroupName = new StringBuilder();
                if (labelGroups) {
                    testGroupName.append("Test ");
                }

                String name = test.toString();
                // If the test name is not unique, we will need to append
                // the program name for labels
                if (duplicatedTestNames.contains(name)) {
                    testGroupName.append(test.getProgram().getName()).append(
                            " ");
                }

                testGroupName.append(name);

                testGroupName.append(" ").append(entry.getKey());

                testGroupMap.put(testGroupName.toString(), entry.getValue());
            }
        }
        return testGroupMap;
    }

    /**
     * Returns null for a null test. Otherwise it returns the groups of that test's results, after
     * sanity filtering.
     */
    public static Map<String, GroupResults> partitionTest(DataStore ds,
            Map<PartInsertion, String> partPartition, Test test,
            Map<Test, SanityLimit> sanityLimits,
            Collection<GroupingOptions> groupingFields, boolean labelGroups,
            boolean partitionPF, Set<PartInsertion> excludedParts) {
        if (test == null) {
            System.out.println("Test was null");
            return null;
        }

        ResultsForTest<Test, PartInsertion> resultsSet = ds
                .getTestResultHolder().getAllResultsForTest(test);

        SanityLimit testSanityLimits = null;
        if (sanityLimits != null) {
            testSanityLimits = sanityLimits.get(test);
        }

        // The data store's string form is the single group name when there is no part partition.
        // Pass/fail is added per result only without a part partition, because partition has
        // already put it into the part labels in that case.
        Map<String, GroupResults> groupResults = partitionResults(
                resultsSet.getResults(), testSanityLimits, partPartition,
                ds.toString(), groupingFields, labelGroups,
                partitionPF && partPartition == null, excludedParts);

        // The filtered counts are summed only for logging; the groups are returned as they are.
        int filterResults = 0;
        if (testSanityLimits != null) {
            for (Entry<String, GroupResults> entry : groupResults.entrySet()) {
                filterResults += entry.getValue().getFilteredCount();
            }
            if (filterResults > 0) {
                logger.info("Filtered " + filterResults + " results for test "
                        + test);
            }
        }
        return groupResults;
    }

    /**
     * TreeBasedTable sorts rows by group name and columns by the tests' natural ordering.
     */
    public static Table<String, Test, GroupResults> partition(DataStore ds,
            Collection<Test> tests, Collection<GroupingOptions> groupingFields,
            Map<Test, SanityLimit> sanityLimits, boolean labelGroups,
            boolean partitionPF, Set<PartInsertion> excludedParts,
            SetMultimap<GroupingOptions, String> groupFieldValues) {

        Table<String, Test, GroupResults> completePartition = TreeBasedTable
                .create();

        Map<PartInsertion, String> partPartition = null;
        // With no grouping fields partPartition stays null, so each test's results fall into the
        // one group named after the data store.
        if (groupingFields != null && groupingFields.size() > 0) {
            partPartition = partitionParts(ds.getPartResultHolder().getParts(),
                    groupingFields, labelGroups, groupFieldValues);

            // Pass/fail pieces for every test are added to each part's label here, once, before
            // the tests are looped over.
            if (partitionPF) {
                partPartition = partitionPartsByPf(partPartition, tests, ds,
                        labelGroups);
            }
        }

        // Null tests are skipped, so partitionTest never returns null in this loop.
        for (Test test : tests) {
            if (test == null) {
                continue;
            }
            Map<String, GroupResults> res = partitionTest(ds, partPartition,
                    test, sanityLimits, groupingFields, labelGroups,
                    partitionPF, excludedParts);
            for (Entry<String, GroupResults> entry : res.entrySet()) {
                completePartition.put(entry.getKey(), test, entry.getValue());
            }
        }

        return completePartition;
    }
}
