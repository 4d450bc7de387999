package com.elberix.evrivel.quicktrialscore.trial
