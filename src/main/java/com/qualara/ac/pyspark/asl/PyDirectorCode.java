/*
 * A DirectorCode subclass whose constructors only pass their arguments to the superclass, which
 * never allows piggybacking, and whose build step produces a blank instance of itself.
 */
package com.qualara.ac.pyspark.asl;

import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.aslcodegen.DirectorCode;
import com.qualara.ae.aslcodegen.ExecutionCode;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

public class PyDirectorCode extends DirectorCode
{
  public PyDirectorCode(ExecutionDirector ec)
  {
    super(ec);
  }

  public PyDirectorCode(DirectorCode prior, ExecutionPlan ep)
  {
    super(prior, ep);
  }

  public PyDirectorCode(DirectorCode prior, ExecutionDirector ec)
  {
    super(prior, ec);
  }

  public PyDirectorCode(ExecutionCode ec)
  {
    super(ec);
  }

  public PyDirectorCode(DirectorCode copyFrom)
  {
    super(copyFrom);
  }

  /**
   * Sets nothing of its own, and build() relies on it to make a fresh object.
   */
  protected PyDirectorCode()
  { }

  @Override
  public boolean canPiggyback()
  {
    // Returns false whatever state this object holds.
    return false;
  }

  @Override
  protected Code build()
  {
    // Passes nothing from this object to the new instance.
    return new PyDirectorCode();
  }
}
