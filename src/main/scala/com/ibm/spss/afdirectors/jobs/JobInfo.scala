/*
 * Immutable reducer count and job name. The with methods return a copy with one field replaced.
 */
package com.ibm.spss.afdirectors.jobs

object JobInfo {
  def apply(reducersNumber: Int, jobName: String): JobInfo = new JobInfo(reducersNumber, jobName)
}

class JobInfo(reducersNumber: Int, jobName: String) {

  def getReducersnumber: Int = reducersNumber

  def getJobName: String = jobName

  def withName(value: String) = new JobInfo(this.reducersNumber, value)

  def withReducersNumber(value: Int) = new JobInfo(value, this.jobName)
}
