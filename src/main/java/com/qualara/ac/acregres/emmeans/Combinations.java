package com.qualara.ac.acregres.emmeans;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.IntArray;

import java.util.ArrayList;

/**
 * Enumerates category combinations of the free variables, odometer style, writing them into a
 * caller's combination array.
 */
@FromCppClass("MCMATH_NAMESPACE::MCCombinations")
public class Combinations {
	int[][] varCats = null;
    int[] alNVarCats = null;
    int[] freeVars = null;
    int nFreeVars;
    int[] currCat;
    boolean bReset;
	/**
	 * Call set before next; until then nFreeVars is 0 and next returns false.
	 */
	Combinations() {}
	
	public boolean set(ArrayList<IntArray> varCats, IntArray freeVars){
		boolean result = false;
		
		IntArray fixVars = new IntArray();
		result = set(varCats, freeVars, fixVars);
		
		return result;
	}
	
	/**
	 * Free variables listed in fixVars are dropped, so only the rest are stepped through. Returns
	 * false if any free variable index lies outside 0..varCats.size()-1. An empty freeVars is
	 * accepted and gives exactly one empty combination.
	 */
	public boolean set(ArrayList<IntArray> varCats, IntArray freeVars, IntArray fixVars){
		boolean result = false;
		{
			// Categories are copied, so later edits to the caller's lists do not change the
			// enumeration.
			this.varCats = new int[varCats.size()][];
			for (int i=0; i<varCats.size(); ++i){
				IntArray vCats = varCats.get(i);
				this.varCats[i] = new int[vCats.size()];
				for (int j=0; j<this.varCats[i].length; ++j){
					this.varCats[i][j] = vCats.get(j);
				}
			}
			nFreeVars = 0;
			// The next call to next starts again from the first combination.
			bReset = true;
		}
		
		if (this.varCats != null){
			//Check freeVars legal 
			{	
				int maxVar = -1;
				int minVar = this.varCats.length;
				for (int iVar=0; iVar<freeVars.size(); ++iVar){
					if (maxVar < freeVars.get(iVar)){
						maxVar = freeVars.get(iVar);
					}
					if (minVar > freeVars.get(iVar)){
						minVar = freeVars.get(iVar);
					}
				}
				if (maxVar < this.varCats.length && minVar >= 0){
					result = true;
				}
			}
		}
			
		if (result){//check fixVars legal
			int maxVar = -1;
			int minVar = this.varCats.length;
			for (int iVar=0; iVar<fixVars.size(); ++iVar){
				if (maxVar < fixVars.get(iVar)){
					maxVar = fixVars.get(iVar);
				}
				if (minVar > fixVars.get(iVar)){
					minVar = fixVars.get(iVar);
				}
			}
			if (maxVar < this.varCats.length && minVar >= 0){
				result = true;
			}
		}

		if (result){
			// set numbers of categories 
            this.alNVarCats = new int[varCats.size()];
            for (int iVar=0; iVar<varCats.size(); ++iVar){
            	alNVarCats[iVar] = varCats.get(iVar).size();
            }

            // get freeVars
        	{
        		ArrayList<Integer> toAdd = new ArrayList<Integer>();
                for (int iFree=0; iFree<freeVars.size(); ++iFree){
                	int freeVar = freeVars.get(iFree);
                	boolean isFree = true;
                	for (int iFix=0; iFix<fixVars.size(); ++iFix){
                		if (freeVar == fixVars.get(iFix)){
                			isFree = false;
                		}
                	}
                	if (isFree){
                		toAdd.add(freeVar);
                	}
                }
                
                // Order and duplicates of freeVars are kept; the last entry varies fastest.
                this.freeVars = ACUtils.toArray(toAdd);
                nFreeVars = this.freeVars.length;

                // construct vector to hold current category
                this.currCat = new int[nFreeVars];            	
        	}
        	
        }
		return result;
	}
	
	// Steps through the combinations of the free variables' categories;
	// the first call after a reset sets every free variable to its first category.
	// Returns false when all combinations are used or a variable lies outside combination.
	public boolean next(int[] combination){
		boolean result = false;
		boolean outOfBound = false;
		if (bReset)
        {
			// set each free var and store the current category
            for (int iFree=0; iFree<nFreeVars; ++iFree){
            	currCat[iFree] = 0;
            	int iVar = freeVars[iFree];
            	// An index past the array is skipped, but the call still advances and then returns
            	// false.
            	if (iVar >= combination.length){
                    outOfBound = true;
            	}
            	else{
            		combination[iVar] = varCats[iVar][0];
            	}
            }
            bReset = false;
            result = true;
        }
		else{
			// go through freeVars from last to first
            //  incrementing the category until we hit a
            //  max; then set to 0 and go back one var
           int iFree = nFreeVars-1;
           while (iFree >= 0 && result==false){
				// get var number of this freeVar
                int iVar = freeVars[iFree];
                // get last category and advance to the next one
                // [NOTE: maybe we want to step through the original order of the
                //  categories, instead of the sorted order.  Would need orderCats and
                //	ordCats[] matrix.]
                int lastCat = alNVarCats[iVar]-1;
                if (currCat[iFree] < lastCat){
                	// increment this category
                    int iCat = ++currCat[iFree];

                    // set combination for this category
                    if (iVar >= combination.length){
                        outOfBound = true;
                	}
                	else{
                		combination[iVar] = varCats[iVar][iCat];
                	}

                    // set later categories to 0
                    for (int jFree = iFree+1; jFree<nFreeVars; ++jFree){
                        currCat[jFree] = 0;
                       	int jVar = freeVars[jFree];	
                       	if (jVar >= combination.length){
                            outOfBound = true;
                    	}
                    	else{
                    		combination[jVar] = varCats[jVar][0];
                    	}
                        
                    } // for jFree
                    result = true;
                } // if
                else
                	iFree--;
            } // while
		}
		result = result && !outOfBound;
		return result;
	}
	
	//Get total number of combinations
    public double getNCombinations(){
    	double result = 1.0;
    	
        for (int iFree=0; iFree<nFreeVars; ++iFree){
        	int iVar = freeVars[iFree];
            result *= (double)alNVarCats[iVar];
        }
        return result;
    }
	
	//Reset counter to first combination
    public void reset(){
    	bReset = true;
    }

	@Override
	public String toString() {
		return "Combinations [varCats=" + varCats + ", alNVarCats="
				+ alNVarCats + ", freeVars=" + freeVars + ", nFreeVars="
				+ nFreeVars + ", currCat=" + currCat + ", bReset=" + bReset
				+ "]";
	}
	
}
