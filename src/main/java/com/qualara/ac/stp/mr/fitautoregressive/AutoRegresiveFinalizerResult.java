package com.qualara.ac.stp.mr.fitautoregressive;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.stp.mr.results.StpFinalizerResult;
import com.qualara.datarecord.Record;

/**
 * Finalizer Result for STModeling Node FitAutoregressive Time Series model. Merges the ProvMeansState results sent by
 * the reducers.
 */
public class AutoRegresiveFinalizerResult extends StpFinalizerResult {
   public String copyright() {
      return "Copyright Example Corp. 2011";
   }

   // the result of the finalizer
   private ProvMeansState finalizerResult;

   /**
    * Called by the client for every callback containing a reduced result sent by a data node
    *
    * @param result
    *           The reduced result sent by the data node
    */
   @Override
   public void mergeResult(Record result) {
      // Each reduced record holds one reducer's ProvMeansState. The first one becomes the
      // accumulator, and later ones are merged into that same object.
      ProvMeansState statePro = ACSerializationUtils.readObject(ProvMeansState.class, result);
      if (finalizerResult == null)
         finalizerResult = statePro;
      else
         finalizerResult.merge(statePro);
   }

   /**
    * called by the client when no more reduced results will arrive
    *
    * @return get the finalize result
    */
   @Override
   public ACSerializable getFinalizerResult() {
      // This is null if no reduced result arrived.
      return finalizerResult;
   }
}
