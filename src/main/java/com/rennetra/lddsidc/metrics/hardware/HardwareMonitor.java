/*
 * Fills one shared ResourceUsage with disk, memory and CPU percentages, from the JVM operating
 * system bean plus file roots, or from /proc/meminfo, /proc/stat and df output. Disk and CPU
 * maxima keep rising across sample calls, while memory and average CPU hold the latest reading.
 * snapshot hands back a copy and zeroes the shared object. CPU on the /proc path needs two
 * samples, since each one is compared against the previous /proc/stat read.
 */
package com.rennetra.lddsidc.metrics.hardware;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Samples disk, memory and CPU usage into one ResourceUsage, either through the JVM operating system
 * bean or through /proc and df.
 */
public class HardwareMonitor {
	private ResourceUsage usage = new ResourceUsage();
	private String[] prevCpuTimes = null;
	private BigDecimal percentScale = new BigDecimal(100);
	/**
	 * "ALL" takes the fullest filesystem; any other value selects one, matched as a root letter by
	 * collectDiskUsage or as a df device name by collectDfUsage.
	 */
	private String mountFilter = "ALL";
	private boolean useOsBean = true;
	/**
	 * String arrays from the last /proc/stat read, one per cpu line, used as the baseline for the
	 * next delta.
	 */
	private ArrayList prevCpuStats = null;


	public static HardwareMonitor create(boolean useOsBean, String mountFilter) {
       return new HardwareMonitor(useOsBean, mountFilter);
    }
	
	public HardwareMonitor(boolean useOsBean, String mountFilter) {
		this.useOsBean = useOsBean;
		this.mountFilter = mountFilter;
	}

	public void sample() {
		if ( useOsBean ) {
			this.collectOsBean();
		} else {
			this.collectFromProc();
		}
	}
	
	private void collectOsBean() {
		this.collectDiskUsage(mountFilter);
		this.readOsBeanMetrics();
	}

	private void collectFromProc() {
		this.collectDfUsage(this.mountFilter);
		this.readMeminfo();
		this.readCpuStat();
	}
	
	private void readOsBeanMetrics() {
		OperatingSystemMXBean osBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		// Memory used is (total - free) / total rounded to two places, then scaled: 8000 total and
		// 2000 free give 0.75, stored as 75.
		BigDecimal totalSize = BigDecimal.valueOf(osBean.getTotalPhysicalMemorySize());
		BigDecimal percentUsed = totalSize.subtract(BigDecimal.valueOf(osBean
				.getFreePhysicalMemorySize())).divide(totalSize, 2,
				BigDecimal.ROUND_HALF_UP).multiply(percentScale).
				setScale(0);
		
		BigDecimal cpuLoad = BigDecimal.valueOf(osBean
				.getSystemCpuLoad());

		this.getUsage().setMemUsed(percentUsed.intValue()); // 内存使用率
		// getSystemCpuLoad is a fraction from 0.0 to 1.0, so 0.347 becomes 35. A negative value,
		// meaning no reading, is stored as 0.
		int cpuUsed = cpuLoad.multiply(percentScale).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		this.getUsage().recordCpuMaxUsed(cpuUsed); // CPU使用率
		this.getUsage().setCpuAvgUsed(Math.max(cpuUsed, 0));
	}
	
	public void collectDiskUsage(String mountFilter){
		BigDecimal percentUsedMax = BigDecimal.ZERO;
		// An empty filter also means all roots here; roots reporting zero total space are skipped,
		// and 500 total with 125 free gives 75.
		if("ALL".equals(mountFilter)||"".equals(mountFilter)){
			File dir =new File("C:\\WINDOWS");
			for(File d : File.listRoots()){
					BigDecimal percentUsed = BigDecimal.ZERO;
					if(d.getTotalSpace()!=0)
					{percentUsed = BigDecimal.valueOf(d.getTotalSpace() - d.getFreeSpace())
							.divide(BigDecimal.valueOf(d.getTotalSpace()),2,BigDecimal.ROUND_HALF_UP )
							.multiply(percentScale).setScale(0);
							if(percentUsed.compareTo(percentUsedMax)>0){
								percentUsedMax=percentUsed;
							}}
			}
		}else{
			for(File d : File.listRoots()){
				// A root path such as C:\ becomes C before the comparison; if several roots match,
				// the last one wins.
				if(d.getPath().replace(":\\", "").equals(mountFilter)){
					percentUsedMax = BigDecimal.valueOf(d.getTotalSpace() - d.getFreeSpace())
							.divide(BigDecimal.valueOf(d.getTotalSpace()),2,BigDecimal.ROUND_HALF_UP )
							.multiply(percentScale).setScale(0);
				}
			}
		}
		// setDfMaxUsed only raises the stored value, so the result is the peak since the last
		// snapshot.
		this.getUsage().setDfMaxUsed(percentUsedMax.intValue());
	}
	
	private void readMeminfo() {
		BufferedReader reader = null;
		StringTokenizer tokenizer = null;
		File meminfo;
		String line, field;
		// Totals start at one so that missing MemTotal and MemFree lines yield zero usage instead
		// of a division by zero.
		BigDecimal memTotal = BigDecimal.ONE;
		BigDecimal memFree = BigDecimal.ONE;
		BigDecimal cached = BigDecimal.ZERO;
		
		try {
			meminfo = new File("/proc/meminfo");
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(meminfo)));
			
			while ( (line = reader.readLine()) != null ) {
				tokenizer = new StringTokenizer(line);
				if ( !tokenizer.hasMoreTokens() ) continue;
				
				field = tokenizer.nextToken();
				if ( !tokenizer.hasMoreTokens() ) continue;	// no value

				if ( field.equalsIgnoreCase("MemTotal:") ) {
					memTotal = BigDecimal.valueOf(Integer.parseInt(tokenizer.nextToken()));
					continue;
				}
				
				if ( field.equalsIgnoreCase("MemFree:") ) {
					memFree = BigDecimal.valueOf(Integer.parseInt(tokenizer.nextToken()));
					continue;
				}
				
				if ( field.equalsIgnoreCase("Cached:") ) {
					cached = BigDecimal.valueOf(Integer.parseInt(tokenizer.nextToken()));
					continue;
				}
			}
			
			// calculate used percentage
			BigDecimal percentUsed = memTotal.subtract(memFree).subtract(cached).
					divide(memTotal,2, BigDecimal.ROUND_HALF_UP).multiply(percentScale).setScale(0);
			
			this.getUsage().setMemUsed(percentUsed.intValue());

		} catch (NumberFormatException nfe) {
			// ignored
		} catch (IOException ioe) {
			// ignored
		} finally {
			try {
				if ( reader != null ) reader.close();
			} catch (IOException e1) {
				// ignored
			}
			
		}
	}
	
	public void readCpuStat() {
		BufferedReader reader = null;
		ArrayList cpuStats = new ArrayList(); //cpu stats for each core
		String[] cpuTimes = new String[10];

		try {
			String line;
			File cpuinfo = new File("/proc/stat");
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(cpuinfo)));
			long totalTime = 1;
			long workingTime = 1;
			int maxCpuUsed = 0;
			int avgCpuUsed = 0;
			int counter = 0;
			double currCpuUse  =0.0;
			
			// the cpu lines come first; stop at the first other line
			while ( (line = reader.readLine()) != null ) {
				line = line.trim();
				if ( !line.substring(0, 3).trim().equals("cpu") ) break;
				// The aggregate cpu line and each cpuN line are kept as whitespace-split arrays
				// whose fields 1 to 4 are user, nice, system and idle ticks.
				cpuTimes = line.split("\\s+");
				cpuStats.add(cpuTimes);
			}
			
			// On the first call the current read becomes its own baseline, so every delta is zero
			// and usage reads 0.
			if ( this.prevCpuStats == null ) {
				this.prevCpuStats = new ArrayList();
				//assign current cpu stat for successive calculate usage
				this.prevCpuStats = cpuStats;
			} 
			
			if ( cpuStats.size() > 0 && this.prevCpuStats.size() > 0 ) {
				
				for ( int i=0; i<cpuStats.size(); i++ ) {
					cpuTimes = (String[])cpuStats.get(i);
					
					// a core without usable stats resets the maximum
					if ( cpuTimes[0] == null ) { maxCpuUsed = 0; continue; }

					if ( this.prevCpuStats.size() <= i ) { maxCpuUsed = 0; continue; }
					this.prevCpuTimes = (String[])this.prevCpuStats.get(i);
					if ( this.prevCpuTimes[0] == null ) { maxCpuUsed = 0; continue; }

					// Working time is user + nice + system, and total adds idle; prev 1000 working
					// of 2000 total and now 1300 of 2400 give 300 * 100 / 400 = 75.
					totalTime = Long.parseLong(cpuTimes[1])+Long.parseLong(cpuTimes[2])+Long.parseLong(cpuTimes[3])+
							Long.parseLong(cpuTimes[4]);
					workingTime = Long.parseLong(cpuTimes[1])+Long.parseLong(cpuTimes[2])+
							Long.parseLong(cpuTimes[3]);
					
					long previousTotal = Long.parseLong(this.prevCpuTimes[1])+Long.parseLong(this.prevCpuTimes[2])+
							Long.parseLong(this.prevCpuTimes[3])+Long.parseLong(this.prevCpuTimes[4]);
					long previousWorkingTime = Long.parseLong(this.prevCpuTimes[1])+
							Long.parseLong(this.prevCpuTimes[2])+Long.parseLong(this.prevCpuTimes[3]);
					long total = totalTime - previousTotal;
					long working = workingTime - previousWorkingTime;

					// No elapsed ticks since the baseline counts as idle rather than dividing by
					// zero.
					if(totalTime==previousTotal){
						currCpuUse=0;
					}else{
						currCpuUse = working*100.0/total;
					}
					
					//max and avg
					if (maxCpuUsed < currCpuUse) {
						maxCpuUsed = (int)currCpuUse;
					}
					// The compound assignment truncates into the int sum, so each reading is
					// effectively added rounded down, e.g. 75.9 adds 75.
					avgCpuUsed += currCpuUse; // accumulates the total here
					counter++;
				}
				
			} else {
				this.getUsage().recordCpuMaxUsed(0);
			}
			
			this.getUsage().recordCpuMaxUsed(maxCpuUsed);
			// This is integer division over all compared lines, the aggregate included, e.g. a sum
			// of 150 over 2 gives 75.
			this.getUsage().setCpuAvgUsed(avgCpuUsed/counter); //get average
			// The baseline is replaced only after a successful pass; any exception keeps the old
			// one.
			this.prevCpuStats = cpuStats;
			
		} catch (NumberFormatException nfe) {
			// Bad numbers or a failed read record a zero maximum, which cannot lower a higher
			// value already stored.
			this.getUsage().recordCpuMaxUsed(0);
		} catch (IOException ioe) {
			this.getUsage().recordCpuMaxUsed(0);
		} finally {
			try {
				if ( reader != null ) reader.close();
			} catch (IOException ioe1) {
				// ignored
			}
		}
	}

	public void collectDfUsage(String mountFilter) {
		List dfStdOut = new ArrayList();
		BufferedReader reader = null;
		Process dfShell;
		boolean headerReaded = false;
		int maxSpaceUse = 0;
		try {
			// The -P flag keeps each filesystem on one line, so column 4 is the Use% field and
			// column 0 the device name.
			dfShell = Runtime.getRuntime().exec("df -hP");
			reader = new BufferedReader(new InputStreamReader(dfShell.getInputStream()));
			String line = reader.readLine();
			
			// skip the header line
			while ( line != null ) {
				if ( headerReaded ) {
					dfStdOut.add(line.split("\\s+"));
				}
				headerReaded = true;
				line = reader.readLine();
			}
			
			if ( dfStdOut.size() <= 0 ) {
				this.getUsage().setDfMaxUsed(0);
			} 
			if("ALL".equals(mountFilter)){
				String[] values = null;
				int temp = 0;
				// Takes the highest Use% across all filesystems, e.g. 42% and 87% give 87.
				for ( int i=0; i<dfStdOut.size(); i++ ) {
					values = (String[])dfStdOut.get(i);
					temp = Integer.parseInt(values[4].
								replaceAll("%", "").trim());
					if(temp>maxSpaceUse) {maxSpaceUse=temp;}

				}
			}else{
				for ( int i=0; i<dfStdOut.size(); i++ ) {
					if(((String[])dfStdOut.get(i))[0].trim().toUpperCase().equals(
							mountFilter.toUpperCase()))	{
						maxSpaceUse = Integer.parseInt(((String[])dfStdOut.get(i))[4].
						replaceAll("%", "").trim());
					}

				}
			}
			
			this.getUsage().setDfMaxUsed(maxSpaceUse);
			dfShell.destroy();

		} catch (IOException ioe) {
			// ignored
		} finally {
			
			try {
				if ( reader != null ) reader.close();
			} catch (IOException e1) {
				// ignored
			}
			
		}
	}
	
	public ResourceUsage snapshot() {
		// The copy carries this interval's values while init zeroes the shared object for the next
		// interval; all fields are ints, so the shallow clone fully separates them.
		ResourceUsage statSnapshot = (ResourceUsage)this.usage.clone();
		this.usage.init();
		return statSnapshot;
	}
	
	public ResourceUsage getUsage() {
		return this.usage;
	}
	
}
