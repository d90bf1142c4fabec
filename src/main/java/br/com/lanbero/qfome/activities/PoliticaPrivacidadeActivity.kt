package br.com.lanbero.qfome.activities

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.ui.perfil.PoliticaPrivacidadeFragment

/** Privacy policy, started from BaseActivity's menu. */
class PoliticaPrivacidadeActivity : PaginaActivity(R.string.politica_privacidade, { PoliticaPrivacidadeFragment.newInstance() })
