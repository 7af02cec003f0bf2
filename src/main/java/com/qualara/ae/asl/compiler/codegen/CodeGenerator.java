package com.qualara.ae.asl.compiler.codegen;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.asl.compiler.terms.Asl;
import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.asl.compiler.types.CodeType;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.exception.CompilerException;
import com.qualara.ae.asl.exception.TypeMismatch;
import com.qualara.ae.asl.interpreter.Interpreter;
import com.qualara.utilities.i18n.LocMsg;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CodeGenerator
{
  private static final Logger log = Logger.getLogger(CodeGenerator.class);

  private AslDef aslDef;
  
  public CodeGenerator(AslDef aslDef)
  {
    this.aslDef = aslDef;
  } // end of constructor

  public Code generate(Asl asl) throws CompilerException
  {
    Interpreter evaluator = new Interpreter(this.aslDef);
    
    Object res = evaluator.evaluate(asl.getStream());
    
    // A result that is not a function object yields empty code
    // For a function object, we need to check that the type is code => code
    Code result = new Code();
    
    if ( res instanceof FunctionDef )
    {
      FunctionDef fDef = (FunctionDef) res;
      FunctionType fType = fDef.getType();
      // A function not usable as code => code is rejected, not ignored.
      if (! fType.isSubTypeOf(new FunctionType(CodeType.get(), CodeType.get())) )
      {
        throw new TypeMismatch(new LocMsg(AslCompilerMessages.EXPECTED_CODE_TO_CODE), fType);
      }
      // A type that passes the subtype check but is not exactly code => code (compared by
      // reference) is not applied, so the result stays empty code.
      if ( fType.getArgType() == CodeType.get() && fType.getReturnType() == CodeType.get() )
      {
        // The function is applied to an empty Code; a non-Code return fails this cast.
        result = (Code) fDef.apply(new Code());
      }
    } // end of if
    
    // Skips building the string when debug is off.
    if ( log.isEnabledFor(Level.DEBUG) )
    {
      log.debug("CodeGenerator.generate: returning code=>" + result.toString());
    }
    return result;
  } // end of generate

} // end of class CodeGenerator
